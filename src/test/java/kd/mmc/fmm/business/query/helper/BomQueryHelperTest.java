/*
 * Exercises BomQueryHelper's BOM lookups against a store seeded for each test with org O1, a plain
 * non-variant material and a non-versioned BOM type. It covers choosing among the audited, enabled
 * BOMs of the material in the org by version validity, replace plan number and WBS. It also covers
 * the batch form, which answers a list of request maps in order, an extension point that can make
 * the final pick, and cached lookups of BOMs and BOM entries by id and by filter.
 */
package kd.mmc.fmm.business.query.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.ext.DefaultQueryExtServiceImpl;
import testsupport.StoreTest;

class BomQueryHelperTest extends StoreTest {
    /**
     * One day in milliseconds, used to place version effective and invalid dates around now.
     */
    private static final long DAY = 86400000L;
    private DynamicObject org;
    private DynamicObject material;
    private DynamicObject plainType;

    @BeforeEach
    void seed() {
        org = save("bos_org", "number", "O1");
        material = save("bd_material", "number", "M1", "isvariant", false, "isenablematerialversion", false);
        // BOMs default to this non-versioned type; only the version test switches some of them to
        // a versioned type.
        plainType = save("mpdm_bomtype", "isversion", false, "purpose", "B");
    }

    @AfterEach
    void dropPlugins() {
        // Unregisters the query extension after each test so that one test's plugin does not
        // decide the picks in others.
        PluginProxy.unregister("FMM_BOM_OR_PROCESSROUTE_QUERY_EXT");
    }

    private DynamicObject bom(String number, DynamicObject forMaterial, Object... fieldValues) {
        // The defaults make a main BOM (newreplaceno 0) that is audited and enabled. The
        // name/value pairs override any default before the single child entry is added and the BOM
        // is saved.
        DynamicObject bom = record("pdm_mftbom", "number", number, "materialid", forMaterial, "createorg", org,
            "status", "C", "enable", "1", "type", plainType, "newreplaceno", 0L);
        for (int i = 0; i < fieldValues.length; i += 2) {
            bom.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        row(bom, "entry", "entrymaterialid", save("bd_material", "number", number + "-child"));
        return save(bom);
    }

    private DynamicObject pick(Long bomreplaceid, DynamicObject requireType, DynamicObject wbs) {
        // Reloads the material and varies only the replace plan number, the requirement type and
        // the WBS, with the expand time set to now.
        return BomQueryHelper.getBomFromCache(load("bd_material", material.getPkValue()), (Long) org.getPkValue(), null, null,
            null, 0L, requireType, wbs, null, null, new Date(), "", null, bomreplaceid);
    }

    @Test
    void theAuditedEnabledBomOfTheMaterialInTheOrgIsPickedWithTheCallersFields() {
        // B0 has only status A and B2 belongs to M2, so B1 is the one match; "id,number" are the
        // fields loaded on it.
        bom("B0", material, "status", "A");
        DynamicObject audited = bom("B1", material);
        bom("B2", save("bd_material", "number", "M2"));

        DynamicObject picked = BomQueryHelper.getBomFromCache(load("bd_material", material.getPkValue()),
            (Long) org.getPkValue(), null, null, new Date(), "id,number", null);

        assertEquals(audited.getPkValue(), picked.getPkValue());
        assertEquals("B1", picked.getString("number"));
    }

    @Test
    void aVersionValidAtTheTimeWinsOverBomsWithoutOneAndOutdatedVersions() {
        DynamicObject versionedType = save("mpdm_bomtype", "isversion", true, "purpose", "B");
        long now = System.currentTimeMillis();
        bom("B1", material);
        // B2's version runs from a day ago to a day ahead and so covers now. B3's version ended
        // two days ago, and B1 has no version at all, so B2 is picked.
        DynamicObject current = bom("B2", material, "type", versionedType, "version",
            save("bd_bomversion_new", "effectdate", new Date(now - DAY), "invaliddate", new Date(now + DAY)));
        bom("B3", material, "type", versionedType, "version",
            save("bd_bomversion_new", "effectdate", new Date(now - 3 * DAY), "invaliddate", new Date(now - 2 * DAY)));

        assertEquals(current.getPkValue(), pick(0L, null, null).getPkValue());
    }

    @Test
    void aReplacePlanPicksItsBomAnUnknownPlanTheMainAndTwoMainsNone() {
        DynamicObject main = bom("B1", material);
        DynamicObject plan7 = bom("B2", material, "newreplaceno", 7L);

        // Plan 7 finds its own BOM, while unknown plan 9 falls back to the main BOM with
        // newreplaceno 0.
        assertEquals(plan7.getPkValue(), pick(7L, null, null).getPkValue());
        assertEquals(main.getPkValue(), pick(9L, null, null).getPkValue());
        // A second main BOM makes the main pick ambiguous, and the helper returns null.
        bom("B3", material);
        assertNull(pick(0L, null, null));
    }

    @Test
    void aPluginRegisteredForTheExtensionPointMakesThePick() {
        DynamicObject first = bom("B1", material);
        bom("B2", material);
        // Two main BOMs alone give null, as the previous test shows. Here the plugin's
        // afterFilterBom receives the candidates and returns the one with the lowest number, B1.
        PluginProxy.register("FMM_BOM_OR_PROCESSROUTE_QUERY_EXT", new DefaultQueryExtServiceImpl() {
            @Override
            public DynamicObject afterFilterBom(Map<Object, DynamicObject> bomMap) {
                return bomMap.values().stream().min(Comparator.comparing(bom -> bom.getString("number"))).orElse(null);
            }
        });

        assertEquals(first.getPkValue(), pick(0L, null, null).getPkValue());
    }

    @Test
    void aRequirementTrackedByWbsTakesTheBomOfItsWbsAndNoneTheBomWithoutWbs() {
        DynamicObject wbs = save("bd_wbs", "number", "W1");
        DynamicObject wbsBom = bom("B1", material, "wbs", wbs);
        DynamicObject standard = bom("B2", material);
        DynamicObject requireType = record("bd_requiretype", "traceway", new MulBasedataDynamicObjectCollection());
        row(requireType, "traceway", "fbasedataid", save("bd_trackway", "number", "GZ008"));
        save(requireType);

        // A requirement type carrying tracking way GZ008, together with WBS W1, selects B1; with
        // neither, the BOM without a WBS, B2, is chosen.
        assertEquals(wbsBom.getPkValue(), pick(0L, requireType, wbs).getPkValue());
        assertEquals(standard.getPkValue(), pick(0L, null, null).getPkValue());
    }

    @Test
    void aBatchAnswersEachRequestInItsPlaceAndAVariantWithItsConfigurationMaterialsBom() {
        DynamicObject bom1 = bom("B1", material);
        DynamicObject other = save("bd_material", "number", "M2");
        DynamicObject bom2 = bom("B2", other);
        DynamicObject variant = save("bd_material", "number", "V1", "isvariant", true, "relconfigmaterial", material);
        List<Map<String, Object>> requests = new ArrayList<>();
        // The requests are M1, a missing material, M2, and a variant whose relconfigmaterial is
        // M1.
        for (DynamicObject requested : new DynamicObject[] {material, null, other, variant}) {
            Map<String, Object> request = new HashMap<>();
            request.put("material", requested == null ? null : load("bd_material", requested.getPkValue()));
            request.put("orgID", org.getPkValue());
            request.put("expendbomtime", new Date());
            requests.add(request);
        }

        List<DynamicObject> boms = BomQueryHelper.getBomFromCacheBatch(requests, "number", null);

        // Results keep the request order: the null material gives a null slot, and the variant
        // gets its configuration material's BOM, B1.
        assertEquals(Arrays.asList(bom1.getPkValue(), null, bom2.getPkValue(), bom1.getPkValue()),
            Arrays.asList(boms.get(0).getPkValue(), boms.get(1), boms.get(2).getPkValue(), boms.get(3).getPkValue()));
        assertEquals("B2", boms.get(2).getString("number"));
    }

    @Test
    void aBatchPicksTheAuditedBomAsTheSingleLookupDoes() {
        // The batch lookup, like the single lookup, skips B0, which has only status A.
        bom("B0", material, "status", "A");
        DynamicObject audited = bom("B1", material);
        Map<String, Object> request = new HashMap<>();
        request.put("material", load("bd_material", material.getPkValue()));
        request.put("orgID", org.getPkValue());
        request.put("expendbomtime", new Date());

        assertEquals(audited.getPkValue(),
            BomQueryHelper.getBomFromCacheBatch(Collections.singletonList(request), "number", null).get(0).getPkValue());
    }

    @Test
    void entriesAreFoundByTheirIdsAndTheirBomsAreKeptInTheCache() {
        // Three entries are saved but only the first two ids are requested, so the third must not
        // be returned.
        DynamicObject bom = record("pdm_mftbom", "number", "B1");
        DynamicObject first = row(bom, "entry", "entryqtynumerator", 1);
        DynamicObject second = row(bom, "entry", "entryqtynumerator", 2);
        row(bom, "entry", "entryqtynumerator", 3);
        save(bom);

        Map<Long, DynamicObject> entries = BomQueryHelper.getBomEntryFromCache(
            new HashSet<>(Arrays.asList((Long) first.getPkValue(), (Long) second.getPkValue())));

        assertEquals(2, entries.size());
        assertEquals(2, entries.get(second.getPkValue()).getInt("entryqtynumerator"));
        // The distributed cache "mmc-bomquery-cache" holds, under the key "bomentryidjson", JSON
        // text that pairs each bomentryid with its bomid.
        String cached = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-bomquery-cache")
            .get("bomentryidjson");
        assertTrue(cached.contains("\"bomentryid\":" + second.getPkValue()) && cached.contains("\"bomid\":" + bom.getPkValue()));
    }

    @Test
    void bomsAreLookedUpByIdByIdsAndByFilter() {
        DynamicObject bom = bom("B1", material);

        assertEquals("B1", BomQueryHelper.getDataCacheByID(bom.getPkValue()).getString("number"));
        // Unknown id 1L is left out of the result map rather than mapped to null, and a filter
        // that matches no BOM gives null.
        assertEquals(Collections.singleton(bom.getPkValue()),
            BomQueryHelper.getDataCacheBySet(new HashSet<>(Arrays.asList(bom.getPkValue(), 1L))).keySet());
        assertEquals(bom.getPkValue(),
            BomQueryHelper.getSingleDataCacheByQFilter(new QFilter[] {new QFilter("number", "=", "B1")}).getPkValue());
        assertNull(BomQueryHelper.getSingleDataCacheByQFilter(new QFilter[] {new QFilter("number", "=", "B9")}));
    }
}
