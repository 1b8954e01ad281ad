package net.fenvaro.phonecallrecorder.core;

/**
 * PCM sample formats the recorder can capture. Only 16-bit PCM is used.
 */
public enum PCMFormat {
	PCM_16BIT
}
