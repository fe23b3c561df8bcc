/*
 * Operations the editor asks of the connected office suite: conversion, installation, exit checks.
 */
package jex;

public interface Office {
	void updateEquations(DefaultContext dc, boolean embedGraphics);

	void convertToTex();

	void convertFromTex();

	String showOffice();

	void installOffice();

	void installFonts();

	void installJavaFonts();

	boolean queryExit();

	void setJex(Jex jex);

	void grabEq();
}
