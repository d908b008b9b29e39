/*
 * Records settings activity as breadcrumbs by overriding three hooks of PPGSetting_S1. Each hook
 * builds a Label whose first part is a category, preference or function, and whose second part
 * names the setting and its state. That Label is then passed to
 * PapagoJNI.Ultima_OOM_API.addBreadCrumb. Toggle states are read from the shared objs settings
 * object, while list settings are identified by the chosen entry's position in the ListPreference.
 */
package tw.com.velrenia.nativeui.ultima;

import android.preference.ListPreference;
import android.preference.Preference;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.s1.PPGSetting_S1;
import tw.com.velrenia.ultima.model.Label;

public class PPGSetting_Ultima extends PPGSetting_S1
{
	/**
	 * Maps the transport code in objs.nTransportation to a key prefix; codes other than 0, 3, 4, 5
	 * and 6 record nothing.
	 */
	@Override
	protected void ModifyRouteBreadcrumbStep1()
	{
		switch (objs.nTransportation)
		{
			case 0:
				ModifyRouteBreadcrumbStep2("setting_route_car_");
				break;
			case 3:
				ModifyRouteBreadcrumbStep2("setting_route_motorcycle_");
				break;
			case 4:
				ModifyRouteBreadcrumbStep2("setting_route_scooter_");
				break;
			case 5:
				ModifyRouteBreadcrumbStep2("setting_route_bike_");
				break;
			case 6:
				ModifyRouteBreadcrumbStep2("setting_route_pedestrian_");
				break;
		}
	}

	/**
	 * Appends the route preference to the prefix: nRoutePrefer 0 to 4 selects optimal,
	 * shortestpath, preferpath1, preferpath2 or avoid. For example, transport 3 with preference 1
	 * gives setting_route_motorcycle_shortestpath. The crumb is added after the switch for any
	 * nRoutePrefer value.
	 */
	private void ModifyRouteBreadcrumbStep2(String nTransportation)
	{
		final Label qa_label = new Label();
		qa_label.first = "preference";

		switch (objs.nRoutePrefer)
		{
			case 0:
				qa_label.second = nTransportation + "optimal";
				break;
			case 1:
				qa_label.second = nTransportation + "shortestpath";
				break;
			case 2:
				qa_label.second = nTransportation + "preferpath1";
				break;
			case 3:
				qa_label.second = nTransportation + "preferpath2";
				break;
			case 4:
				qa_label.second = nTransportation + "avoid";
				break;
		}
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
	}

	/**
	 * Dispatches on the preference key; keys not listed record nothing. Toggles read the state
	 * held in objs rather than arg_Object, while list preferences match arg_Object against their
	 * entry values.
	 */
	@Override
	protected void setBreadcrumbforPreferenceChange(
			final Preference obj_preference, final Object arg_Object)
	{
		if ("setting_avoid_toll".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";

			// A value of 1 records avoid-toll on.
			if (objs.nAutoAvoidTroll == 1)
				qa_label.second = "setting_route_avoidtoll_on";
			else
				qa_label.second = "setting_route_avoidtoll_off";

			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_voice_mute".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";

			// Here 0 records mute on, so nPlaySound 0 is logged as sound off.
			if (objs.nPlaySound == 0)
				qa_label.second = "setting_voice_mute_on";
			else
				qa_label.second = "setting_voice_mute_off";

			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_voice_tts_speed".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";
			// Looks up the same preference by key to read its entry values and display labels.
			ListPreference listPreference = (ListPreference) findPreference("setting_voice_tts_speed");
			CharSequence[] entryValueList = listPreference.getEntryValues();
			CharSequence[] entryValueTextList = listPreference.getEntries();

			// Finds the entry whose value equals the new value, ignoring case, and shows its label
			// as the summary. The crumb is picked by that entry's position: index 0 fast, 1
			// normal, 2 slow. Reordering the entries in the resource therefore changes which crumb
			// is sent.
			for (int j = 0; j < entryValueList.length; j++)
			{
				if (entryValueList[j].toString().equalsIgnoreCase(arg_Object.toString()))
				{
					listPreference.setSummary(entryValueTextList[j]);

					switch (j)
					{
						case 0:
							qa_label.second = "setting_ttsspeed_fast";
							break;
						case 1:
							qa_label.second = "setting_ttsspeed_normal";
							break;
						case 2:
							qa_label.second = "setting_ttsspeed_slow";
							break;
					}
					break;
				}
			}

			// Sent after the loop whether or not an entry matched.
			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_play_startupwav".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";

			// A value of 0 records startup music on.
			if (objs.byPlayStartWave == 0)
				qa_label.second = "setting_startmusic_on";
			else
				qa_label.second = "setting_startmusic_off";

			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_daynight".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";
			ListPreference listPreference = (ListPreference) findPreference("setting_daynight");
			CharSequence[] entryValueList = listPreference.getEntryValues();
			CharSequence[] entryValueTextList = listPreference.getEntries();

			// Same position-based mapping: index 0 auto, 1 day, 2 night.
			for (int j = 0; j < entryValueList.length; j++)
			{
				if (entryValueList[j].toString().equalsIgnoreCase(arg_Object.toString()))
				{
					listPreference.setSummary(entryValueTextList[j]);

					switch (j)
					{
						case 0:
							qa_label.second = "setting_profile_auto";
							break;
						case 1:
							qa_label.second = "setting_profile_day";
							break;
						case 2:
							qa_label.second = "setting_profile_night";
							break;
					}
					break;
				}
			}
			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_north_2d".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			// Map and display toggles use the function category instead of preference.
			qa_label.first = "function";

			// nMap2North 0 records plain 2D; any other value records north-up 2D.
			if (objs.nMap2North == 0)
				qa_label.second = "navi_map_2d";
			else
				qa_label.second = "navi_map_2dnorth";

			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_autoscale".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "function";

			// As with the other toggles, 0 records on.
			if (objs.nAutoScale == 0)
				qa_label.second = "setting_autozoom_on";
			else
				qa_label.second = "setting_autozoom_off";

			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_DisplayStraight".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "function";

			// A value of 0 records the goal line on.
			if (objs.nDisplayStraight == 0)
				qa_label.second = "setting_goalline_on";
			else
				qa_label.second = "setting_goalline_off";

			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_arrowtype".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "function";
			ListPreference listPreference = (ListPreference) findPreference("setting_arrowtype");
			CharSequence[] entryValueList = listPreference.getEntryValues();
			CharSequence[] entryValueTextList = listPreference.getEntries();

			// Position j picks the arrow style: a new value equal to the fourth entry value gives
			// j = 3 and setting_car_whitecar; indexes 0 to 8 each have a key.
			for (int j = 0; j < entryValueList.length; j++)
			{
				if (entryValueList[j].toString().equalsIgnoreCase(arg_Object.toString()))
				{
					listPreference.setSummary(entryValueTextList[j]);

					switch (j)
					{
						case 0:
							qa_label.second = "setting_car_arrow1";
							break;
						case 1:
							qa_label.second = "setting_car_arrow2";
							break;
						case 2:
							qa_label.second = "setting_car_arrow3";
							break;
						case 3:
							qa_label.second = "setting_car_whitecar";
							break;
						case 4:
							qa_label.second = "setting_car_redcar";
							break;
						case 5:
							qa_label.second = "setting_car_silvercar";
							break;
						case 6:
							qa_label.second = "setting_car_papagocar";
							break;
						case 7:
							qa_label.second = "setting_car_flight";
							break;
						case 8:
							qa_label.second = "setting_car_papagorobot";
							break;
					}
					break;
				}
			}

			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		}
	}

	/**
	 * Clicks on the service and version items each record a fixed preference crumb for their key;
	 * other keys record nothing.
	 */
	@Override
	protected void setBreadcrumbforPreferenceClick(final Preference obj_preference)
	{
		if ("setting_service".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";
			qa_label.second = "setting_customerservice";
			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_version_app".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";
			qa_label.second = "setting_version";
			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_version_map".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";
			qa_label.second = "setting_mapdata";
			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		} else if ("setting_version_about".equals(obj_preference.getKey()))
		{
			final Label qa_label = new Label();
			qa_label.first = "preference";
			qa_label.second = "setting_about";
			PapagoJNI.Ultima_OOM_API.addBreadCrumb(qa_label);
		}
	}
}
