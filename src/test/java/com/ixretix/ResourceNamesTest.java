/*
 * Checks that every resource name the app builds at run time resolves to an existing drawable or
 * id under Robolectric. The names come from the main menu activity's private menuKeys array (read
 * by reflection), from fixed counters and format patterns, from int and string resource arrays,
 * from the raw nearby-POI ini file and from the length of ipoiDBInfo.CategoryStr. Each check goes
 * through assertFound, so the first missing resource fails the test and is named in the message.
 */
package com.ixretix;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;

import com.ixretix.M11General.R;

import tw.com.velrenia.ipoi.ipoiDBInfo;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

/** The names the code builds at run time for getIdentifier resolve to resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceNamesTest {
	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	private void assertFound(String name, String type) {
		// getIdentifier returns 0 when nothing matches, so the message, such as
		// "drawable/mm_map_3", names the missing resource.
		assertTrue(type + "/" + name, res.getIdentifier(name, type, "com.ixretix.M11General") != 0);
	}

	@Test
	public void mainMenuButtonsPagesAndPictures() throws Exception {
		Field keys = MainMenu_S1.class.getDeclaredField("menuKeys");
		keys.setAccessible(true);
		for (String key : (String[]) keys.get(Robolectric.buildActivity(MainMenu_S1.class).get())) {
			// Empty keys and the four keys this pattern matches are skipped. Every other key needs
			// both a plain drawable and one with the "_2" suffix.
			if (key.isEmpty() || key.matches("mm_(video|shop|clipboard|branches)"))
				continue;
			assertFound(key, "drawable");
			assertFound(key + "_2", "drawable");
		}
		assertFound("mm_map_3", "drawable");
		assertFound("mm_map_4", "drawable");
		for (int i = 1; i <= 17; i++)
			assertFound("bt_mainmenu_" + i, "id");
		for (int page = 1; page <= 5; page++)
			assertFound("s1_mainmenu_page" + page, "id");
		// For 2 pages this checks mm_slide_p2_01 and mm_slide_p2_02, and for 4 pages
		// mm_slide_p4_01 to mm_slide_p4_04.
		for (int pages : new int[] { 2, 4 })
			for (int n = 1; n <= pages; n++)
				assertFound(String.format("mm_slide_p%d_0%d", pages, n), "drawable");
		for (int i = 1; i <= 5; i++)
			assertFound("im_saleDetail_pic" + i, "id");
	}

	@Test
	public void layerCategoryAndEventIcons() {
		for (int icon : res.getIntArray(R.array.ids_native_intarray_icon_layer))
			assertFound(String.format("poi_%04d", icon), "drawable");
		InputStream in = res.openRawResource(R.raw.nearbypoiresource_utf8);
		// The "\A" delimiter makes next() return the whole stream as one string.
		String ini = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// Only text from the [IconMappingTable] header onward is searched, and that header must be
		// present. MULTILINE makes $ match at each line end, so a line ending "= 12" yields
		// poilayer_0012.
		Matcher icons = Pattern.compile("=\\s*(\\d+)\\s*$", Pattern.MULTILINE)
				.matcher(ini.substring(ini.indexOf("[IconMappingTable]")));
		while (icons.find())
			assertFound(String.format("poilayer_%04d", Integer.parseInt(icons.group(1))), "drawable");
		// One icon is needed per category index, from ipoi_0000 to the array's length minus one.
		for (int i = 0; i < ipoiDBInfo.CategoryStr.length; i++)
			assertFound(String.format("ipoi_%04d", i), "drawable");
		for (String png : res.getStringArray(R.array.ids_native_eventtype_to_png))
			assertFound("ultima_icon_eventlist_" + png, "drawable");
		for (String png : res.getStringArray(R.array.ids_native_strarray_eventtype_png))
			assertFound(png, "drawable");
		for (String icon : res.getStringArray(R.array.ids_native_string_ultima_select_icon_pic_array))
			assertFound(icon, "drawable");
	}
}
