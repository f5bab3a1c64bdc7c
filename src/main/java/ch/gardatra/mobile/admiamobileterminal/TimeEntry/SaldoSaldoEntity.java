package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

import ch.gardatra.mobile.admiamobileterminal.R;

public class SaldoSaldoEntity {
    public String Name = "";
    /**
     * Defaults to "0.00", so a new entry displays as zero.
     */
    public String Value = "0.00";
    public Integer Background = R.color.BackgroundBlack;
    public Integer Foreground = R.color.ForeColorWhite;

    public SaldoSaldoEntity() {
    }
}
