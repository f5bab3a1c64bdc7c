/*
 * Pairs a bitmap photo with its IDANotiz string and holds no logic.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.graphics.Bitmap;

public class clsPhoto {

    public Bitmap Photo;
    public String IDANotiz;

    public clsPhoto(Bitmap Photo, String IDANotiz)
    {
        this.Photo = Photo;
        this.IDANotiz = IDANotiz;
    }


}
