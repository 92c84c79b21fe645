/*
 * Declares the class SkipButton, which has no body or members.
 */
package brirarix.zipline.rewards

class SkipButton
