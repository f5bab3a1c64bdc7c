/*
 * Data for one list row; EntityType decides whether AuftragArrayAdapter shows the data row or a
 * loading row.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.graphics.drawable.Drawable;

public class AuftragEntity {
	  public enum EntityTypeEnum {
			  EntityType_Normal,
			  EntityType_Top,
			  EntityType_Bottom;
	}
	public String Text = "";
	public Long ID = 0L;
	public Drawable Background = null;
	public EntityTypeEnum EntityType = EntityTypeEnum.EntityType_Normal;
}
