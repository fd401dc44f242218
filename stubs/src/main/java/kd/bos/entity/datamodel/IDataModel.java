// Host platform stand-in: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * A form's data entity, its entries and a current row per entry. Without a row, a value of an
 * entry's field is that entry's current row's.
 */
public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    void batchCreateNewEntryRow(String entry, int count);

    void insertEntryRow(String entry, int row);

    void deleteEntryRow(String entry, int row);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
