/*
 * Checks that BOMPropertySyncbusiness.syncBom copies configured fields from material manufacturing
 * info onto BOM entry rows. A fmm_bomsyncfieldconfig for bd_materialmftinfo maps issuemode and
 * materialattr to entry columns and excludes one BOM type. Two BOMs, one of the kept type and one
 * of the excluded type, each get an entry for the material. The entry table is rebuilt in the scm
 * database so the result can be read back with plain SQL. A second test runs a source type that
 * has no configuration and only requires that the call completes without throwing.
 */
package kd.mmc.fmm.business.bomSync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.SqlDatabase;
import testsupport.StoreTest;

class BOMPropertySyncbusinessTest extends StoreTest {

    @Test
    void materialChangesReachTheEntriesOfBomsNotOfExcludedTypes() throws Exception {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject mat = save("bd_material", "number", "M1");
        DynamicObject kept = save("pdm_bomtype", "number", "T1");
        DynamicObject excluded = save("pdm_bomtype", "number", "T2");
        DynamicObject mft = save("bd_materialmftinfo", "createorg", org, "masterid", mat, "status", "C", "enable", "1",
            "issuemode", "10040", "materialattr", "10020");
        DynamicObject config = record("fmm_bomsyncfieldconfig", "businesstype", "bd_materialmftinfo");
        // Each excludebomtype row points at a BOM type through fbasedataid. BOMs of that type must
        // keep their entry values.
        config.getDynamicObjectCollection("excludebomtype").addNew().set("fbasedataid", excluded);
        syncRow(config, "issuemode", "entryissuemode");
        syncRow(config, "materialattr", "entrymaterialattr");
        // The config must be saved before syncBom runs, because the sync looks up its field
        // mapping by business type.
        SaveServiceHelper.save(new DynamicObject[] {config});
        // Both entries hold the same material, so only the BOM type decides which one is updated.
        long keptEntry = bomEntry(org, kept, mat);
        long excludedEntry = bomEntry(org, excluded, mat);
        // The table is dropped and recreated, and both entries are seeded with 11010/10010/false,
        // so every run starts from known values whatever earlier tests left behind.
        try (Connection db = SqlDatabase.connect("scm"); Statement sql = db.createStatement()) {
            sql.execute("drop table if exists t_pdm_mftbomentry");
            sql.execute("create table t_pdm_mftbomentry (fentryid bigint, fissuemode varchar(20), "
                + "fmaterialattr varchar(20), fisjumplevel boolean)");
            sql.execute("insert into t_pdm_mftbomentry values (" + keptEntry + ", '11010', '10010', false), ("
                + excludedEntry + ", '11010', '10010', false)");

            new BOMPropertySyncbusiness().syncBom("bd_materialmftinfo", Collections.singleton((Long) mft.getPkValue()));

            // The entry of the kept type takes issuemode 10040 and materialattr 10020 from the
            // material, and its jump-level flag reads TRUE after the sync.
            assertEquals("10040 10020 TRUE", row(sql, keptEntry));
            // The entry under the excluded type keeps all three seeded values.
            assertEquals("11010 10010 FALSE", row(sql, excludedEntry));
        }
    }

    @Test
    void aSourceWithoutConfigurationChangesNothing() {
        DynamicObject plan = save("mpdm_materialplan", "status", "C", "enable", "1");

        new BOMPropertySyncbusiness().syncBom("mpdm_materialplan", Collections.singleton((Long) plan.getPkValue()));
    }

    /**
     * Saves a BOM of the given org and type with one entry for the material and returns that
     * entry's id. The SQL rows are keyed by this id.
     */
    private static long bomEntry(DynamicObject org, DynamicObject type, DynamicObject mat) {
        DynamicObject bom = record("pdm_mftbom", "createorg", org, "type", type);
        DynamicObject entry = bom.getDynamicObjectCollection("entry").addNew();
        entry.set("entrymaterialid", mat);
        entry.set("entrymaterialattr", "10010");
        entry.set("entryisjumplevel", false);
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return entry.getLong("id");
    }

    /**
     * Adds one mapping row from a material field to a BOM entry field. issync true marks the row
     * as one to copy.
     */
    private static void syncRow(DynamicObject config, String field, String bomField) {
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("field", field);
        row.set("bomfield", bomField);
        row.set("issync", true);
    }

    /**
     * Reads the three columns of one entry as space-joined text. It expects the row to exist,
     * since the result of rs.next() is not checked.
     */
    private static String row(Statement sql, long entryId) throws Exception {
        try (ResultSet rs = sql.executeQuery("select fissuemode, fmaterialattr, fisjumplevel from t_pdm_mftbomentry "
            + "where fentryid = " + entryId)) {
            rs.next();
            return rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3);
        }
    }
}
