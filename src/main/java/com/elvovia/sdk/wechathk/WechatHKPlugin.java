package com.elvovia.sdk.wechathk;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Registered by MainActivity so that the web layer finds it on the bridge; it offers no method yet.
@CapacitorPlugin(name = "WechatHKPlugin")
public class WechatHKPlugin extends Plugin {}
