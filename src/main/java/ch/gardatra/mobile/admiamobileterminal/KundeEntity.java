/*
 * Holds one list row: a record's text and ID, or a loading marker when typed Top or Bottom.
 */
package ch.gardatra.mobile.admiamobileterminal;

/**
 * Kunde list entry */
public class KundeEntity {
    public enum EntityTypeEnum
    {
        EntityType_Normal,
        EntityType_Top,
        EntityType_Bottom
    }
    public String Text = "";
    public Long ID = 0L;
    public EntityTypeEnum EntityType = EntityTypeEnum.EntityType_Normal;
}
