/*
 * Name/value pair for one saldo row, defaulting to "0.00" in white on black.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

import android.graphics.Color;

public class SaldoSaldoEntity {
    public String Name = "";
    public String Value = "0.00";
    public Integer Background = Color.BLACK;
    public Integer Foreground = Color.WHITE;

    public SaldoSaldoEntity() {
    }
}
