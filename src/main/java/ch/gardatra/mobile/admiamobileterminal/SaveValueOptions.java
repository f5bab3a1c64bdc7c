/*
 * Three ways to handle a value: don't save, save without printing, or save and print.
 */
package ch.gardatra.mobile.admiamobileterminal;

public enum SaveValueOptions
{
	DontSave,
	SaveDontPrint,
	SaveAndPrint
}
