// Stand-in for the ShareSDK share SDK: written for this project, not the vendor's code.
package cn.sharesdk.onekeyshare;

/**
 * Look of the share page.
 */
public enum OnekeyShareTheme {
    CLASSIC
}
