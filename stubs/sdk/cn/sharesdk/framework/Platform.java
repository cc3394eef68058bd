// Stand-in for the ShareSDK share SDK: written for this project, not the vendor's code.
package cn.sharesdk.framework;

/**
 * A share platform such as Wechat or QQ. The stand-in hands shares to the client apps, so none is ever made.
 */
public abstract class Platform {
}
