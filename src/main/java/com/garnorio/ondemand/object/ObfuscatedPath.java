/*
 * Holds a path with its node and extension, plus a second path and node string that are set
 * separately, as a mutable bean. print writes them as a labelled table to standard output.
 */
package com.garnorio.ondemand.object;

public class ObfuscatedPath {

	private String node;
	private String obfuscatedNode;
	private String path;
	private String obfuscatedPath;
	private String extension;

	public ObfuscatedPath() {

	}

	/**
	 * Sets only path and extension, so node and the two paired fields stay null until their
	 * setters run.
	 */
	public ObfuscatedPath(final String path, final String extension) {
		this.path = path;
		this.extension = extension;
	}

	public String getNode() {
		return node;
	}

	public void setNode(final String node) {
		this.node = node;
	}

	public String getObfuscatedNode() {
		return obfuscatedNode;
	}

	public void setObfuscatedNode(final String obfuscatedNode) {
		this.obfuscatedNode = obfuscatedNode;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getObfuscatedPath() {
		return obfuscatedPath;
	}

	public void setObfuscatedPath(final String obfuscatedPath) {
		this.obfuscatedPath = obfuscatedPath;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(final String extension) {
		this.extension = extension;
	}

	public void print() {
		// Each row pads the label to 20 columns and the value to 100 so the rows line up; a null
		// value prints as the text null.
		System.out.println(String.format("%-20s %-100s", "Path:", path));
		System.out.println(String.format("%-20s %-100s", "Node:", node));
		System.out.println(String.format("%-20s %-100s", "Obfuscated Path:", obfuscatedPath));
		System.out.println(String.format("%-20s %-100s", "Obfuscated Node:", obfuscatedNode));
		// Extension is the only row left out when null; other null fields still print.
		if (extension != null) {
			System.out.println(String.format("%-20s %-100s", "Extension:", extension));
		}
		// The trailing blank line separates entries when several are printed one after another.
		System.out.println();
	}

}
