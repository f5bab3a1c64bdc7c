/*
 * Plain holder for an entry with an ID, a text, a group and a type, defaulting to 0, empty strings
 * and EntityType_Normal.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class MaterialEntity {
    //region enum

    public enum EntityTypeEnum {
        EntityType_Normal,
        EntityType_Top,
        EntityType_Bottom
    }

    //endregion

    public Long ID;
    public String Text;
    public String Gruppe;
    public EntityTypeEnum EntityType;

    public MaterialEntity(){
        ID = 0L;
        Text = "";
        Gruppe = "";
        EntityType = EntityTypeEnum.EntityType_Normal;
    }
}
