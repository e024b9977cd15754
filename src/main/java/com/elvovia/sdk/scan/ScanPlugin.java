package com.elvovia.sdk.scan;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Registered by MainActivity so that the web layer finds it on the bridge; it offers no method yet.
@CapacitorPlugin(name = "ScanPlugin")
public class ScanPlugin extends Plugin {}
