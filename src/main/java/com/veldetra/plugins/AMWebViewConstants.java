package com.veldetra.plugins;

/** Constants of the AMWebview plugin; its code uses none of them yet. */
public interface AMWebViewConstants {
}
