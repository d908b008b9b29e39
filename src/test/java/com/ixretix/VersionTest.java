package com.ixretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelnevan.objs.VersionData;

/** The update check: the server's version record and the stored map version against it. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

	@Test
	public void versionRecordIsReadFromJson() {
		VersionData v = VersionData.fromJson("{\"pid\":\"7\",\"apk_name\":\"nav.apk\",\"apk_date_no\":\"\",\n"
				+ "\"apk_url\":\"http://h/nav.apk\",\"map_version\":\"Q2024.06\",\"map_url\":\"http://h/map.zip\"}");
		assertEquals("nav.apk", v.getApk_name());
		assertEquals("0", v.getApk_date_no());
		assertEquals("Q2024.06", v.getMap_version());
		assertEquals("http://h/map.zip", v.getMap_url());
		assertEquals("Q2024.06", VersionData.fromJson(v.toJson()).getMap_version());
		assertNull(VersionData.fromJson("not json"));
	}

	@Test
	public void mapNeedsUpdateOnlyWhenTheServerIsNewer() {
		VersionManager vm = new VersionManager(RuntimeEnvironment.getApplication());
		assertFalse(vm.isMapNeedUpdate("2024.06"));
		vm.setMapVersion("Q2024.05");
		assertEquals("Q2024.05", vm.getMapVersion());
		assertTrue(vm.isMapNeedUpdate("2024.06"));
		assertTrue(vm.isMapNeedUpdate("2024.05.1"));
		assertFalse(vm.isMapNeedUpdate("2024.05"));
		assertFalse(vm.isMapNeedUpdate("2023.12"));
	}
}
