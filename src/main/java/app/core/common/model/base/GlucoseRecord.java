package app.core.common.model.base;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.solvobex.nimbus.sync.models.DatumBody;

import java.util.UUID;

/**
 * Base of every stored health record: the cloud identity (guid, kept in the local_id column) and
 * the sync state. A record is "added" once the cloud holds it, "modified" while it has local
 * changes the cloud lacks, and "deleted" is a soft delete that sync sends on.
 */
public abstract class GlucoseRecord
{
    @DatabaseField(columnName = "local_id", index = true)
    public String guid;

    @DatabaseField(columnName = "deleted")
    public boolean isDeleted;

    @DatabaseField(columnName = "is_modified")
    public boolean isModified;

    @DatabaseField(columnName = "added")
    public boolean added;

    // a record made here gets a new guid; ORMLite replaces it with the stored one when loading
    protected GlucoseRecord()
    {
        this.guid = UUID.randomUUID().toString();
    }

    // a record from the cloud keeps the cloud's guid and deleted flag
    protected GlucoseRecord(JsonObject json)
    {
        // A cloud object without "guid" makes get return null and this line throw, so the cloud
        // must always send one.
        this.guid = json.get("guid").getAsString();
        // A missing or JSON null "deleted" counts as not deleted; getAsBoolean on JsonNull would
        // throw instead.
        this.isDeleted = json.has("deleted") && json.get("deleted") != JsonNull.INSTANCE
                && json.get("deleted").getAsBoolean();
    }

    public abstract void commitToDatabase();

    public abstract DatumBody createDatumBody();

    public abstract JsonObject toJSON(Object... args) throws Exception;

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    // gives the record another guid and stores it
    public void updateGuid(String guid)
    {
        // Unlike setGuid, this writes to the database at once through the subclass's
        // commitToDatabase.
        this.guid = guid;
        commitToDatabase();
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.isDeleted = deleted;
    }

    public boolean isModified()
    {
        return isModified;
    }

    public void setModified(boolean modified)
    {
        this.isModified = modified;
    }

    public boolean isAdded()
    {
        return added;
    }

    public void setAdded(boolean added)
    {
        this.added = added;
    }
}
