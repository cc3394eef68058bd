// Stand-in for the Getui push SDK: written for this project, not the vendor's code.
package com.igexin.sdk.message;

/**
 * Result of a command sent to the push service; the stand-in sends none.
 */
public class GTCmdMessage {
}
