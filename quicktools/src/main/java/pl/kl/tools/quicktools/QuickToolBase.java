package pl.kl.tools.quicktools;

/**
 * Anchor class of the library: resources such as res/iosevka-regular.ttf are looked up next to it.
 */
public class QuickToolBase {

}
