package com.elvovia.sdk.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Registered by MainActivity so that the web layer finds it on the bridge; it offers no method yet.
@CapacitorPlugin(name = "CorePlugin")
public class CorePlugin extends Plugin {}
