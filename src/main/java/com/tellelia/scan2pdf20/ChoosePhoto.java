/*
 * A single static flag, set by main's capture button before each capture.
 */
package com.tellelia.scan2pdf20;

/**
 * The capture choices. Mono makes the capture screens save the page in high-contrast black and
 * white.
 */
public class ChoosePhoto {
	static boolean Mono = false;
}
