/*
 * Static helpers over the application-wide database handle CalvadexApplication.db: they save
 * entities, select Record rows whose is_upload is 0, and set is_upload to 1 for given records.
 */
package cn.calvadex.client.util;

import cn.calvadex.client.CalvadexApplication;
import cn.calvadex.client.model.Record;

import java.util.List;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class DbUtil {

    public static void save(Object entity) throws DbException {
        CalvadexApplication.db.save(entity);
    }


    public static List<Record> findNotUploadRecordList() throws DbException{
        return CalvadexApplication.db.selector(Record.class).where("is_upload", "=", "0").findAll();
    }

    /**
     * 将记录标记为已上传
     * @param recordList
     */
    public static void updateRecordListStatusToUpload(List<Record> recordList){
        for (Record record : recordList){
            try {
                // Each record is updated on its own. A failure is only printed, and the loop goes
                // on, so that row keeps is_upload 0.
                CalvadexApplication.db.update(Record.class, WhereBuilder.b("id", "=", record.getId()), new KeyValue("is_upload", 1));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }


}
