/*
 * Holds one line of the saldo detail list: display strings, several IDs and six ARGB colours. It
 * implements Parcelable so it can be passed between Android components. Unset ints and IDs start
 * at -1, strings start empty, and colours default to white on black. A parcel carries values
 * without field names. For that reason, writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, and CREATOR links that constructor into the Parcelable mechanism.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class SaldoDetailEntity implements Parcelable {
    public int ErfassungsTyp = -1;
    public int Korrektur = -1;
    public String Uhrzeit = "";
    public String UZeit = "";
    public String ZZM = "";
    public String Info = "";

    public String Auftrag= "";
    public String AuftragName2= "";
    public String Kostenstelle= "";
    public String Operation= "";
    public String Konto= "";

    public int IDAbsenz = -1;
    public int IDAuftrag = -1;
    public int IDKostenstelle = -1;
    /**
     * IDZeiten is the only long in the parcel stream and is written with writeLong and read with
     * readLong.
     */
    public Long IDZeiten = (long) -1;
    public int StartEndZeitInt = -1;
    public String StartEndZeit = "";
    public int IDZeitenEnd = -1;

    /**
     * Colours are ARGB ints from android.graphics.Color, stored as boxed Integers. writeToParcel
     * writes them as plain ints and readInt supplies them back.
     */
    public Integer BackgroundUhrzeit = Color.BLACK;
    public Integer ForegroundUhrzeit = Color.WHITE;
    public Integer BackgroundZZM = Color.BLACK;
    public Integer ForegroundZZM = Color.WHITE;
    public Integer BackgroundInfo = Color.BLACK;
    public Integer ForegroundInfo = Color.WHITE;

    public SaldoDetailEntity() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: 2 ints, 9 strings, 3 ints, 1
     * long, 1 int, 1 string, 1 int, then 6 colour ints. Adding, dropping or moving a field on only
     * one side shifts every later value.
     */
    public SaldoDetailEntity(Parcel p) {
        ErfassungsTyp = p.readInt();
        Korrektur = p.readInt();
        Uhrzeit = p.readString();
        UZeit = p.readString();
        ZZM = p.readString();
        Info = p.readString();

        Auftrag= p.readString();
        AuftragName2= p.readString();
        Kostenstelle= p.readString();
        Operation= p.readString();
        Konto= p.readString();

        IDAbsenz = p.readInt();
        IDAuftrag = p.readInt();
        IDKostenstelle = p.readInt();
        IDZeiten = p.readLong();
        StartEndZeitInt = p.readInt();
        StartEndZeit = p.readString();
        IDZeitenEnd = p.readInt();

        BackgroundUhrzeit = p.readInt();
        ForegroundUhrzeit = p.readInt();
        BackgroundZZM = p.readInt();
        ForegroundZZM = p.readInt();
        BackgroundInfo = p.readInt();
        ForegroundInfo = p.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(ErfassungsTyp);
        p.writeInt(Korrektur);
        p.writeString(Uhrzeit);
        p.writeString(UZeit);
        p.writeString(ZZM);
        p.writeString(Info);

        p.writeString(Auftrag);
        p.writeString(AuftragName2);
        p.writeString(Kostenstelle);
        p.writeString(Operation);
        p.writeString(Konto);

        p.writeInt(IDAbsenz);
        p.writeInt(IDAuftrag);
        p.writeInt(IDKostenstelle);
        p.writeLong(IDZeiten);
        p.writeInt(StartEndZeitInt);
        p.writeString(StartEndZeit);
        p.writeInt(IDZeitenEnd);

        p.writeInt(BackgroundUhrzeit);
        p.writeInt(ForegroundUhrzeit);
        p.writeInt(BackgroundZZM);
        p.writeInt(ForegroundZZM);
        p.writeInt(BackgroundInfo);
        p.writeInt(ForegroundInfo);
    }

    /**
     * Android calls CREATOR to rebuild entities, and arrays of them, from a Parcel. newArray only
     * allocates an array whose slots are null.
     */
    public static final Parcelable.Creator<SaldoDetailEntity> CREATOR = new Parcelable.Creator<SaldoDetailEntity>() {

        @Override
        public SaldoDetailEntity createFromParcel(Parcel source) {
            return new SaldoDetailEntity(source);
        }

        @Override
        public SaldoDetailEntity[] newArray(int size) {
            return new SaldoDetailEntity[size];
        }
    };
}
