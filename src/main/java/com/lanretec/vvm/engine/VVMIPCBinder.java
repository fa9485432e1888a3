package com.lanretec.vvm.engine;

import com.lanretec.framework.ui.impl.OSIPCServiceBinder;

/**
 * The VVM IPC binder.
 *
 */
public class VVMIPCBinder extends OSIPCServiceBinder{

}
