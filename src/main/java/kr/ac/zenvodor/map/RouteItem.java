/*
 * Copies several kinds of search result into one flat record that has a from side and a to side,
 * and turns that record into database column values. Each static factory reads one source: an item
 * label, a stop search result, or a pair of places. Each factory also sets itemType, which
 * toContentValues later uses to choose the columns it writes, while fillContentValues writes all
 * of them. The remaining helpers translate between stop letter codes and types 256 to 258, and
 * pick a list icon for each type.
 */
package kr.ac.zenvodor.map;

import android.content.ContentValues;

import app.map.ui.CoordinatePair;
import app.map.ui.ItemLabels;
import app.map.ui.SearchItem;

public class RouteItem {
	/**
	 * Starts at -1, and neither ContentValues method writes it.
	 */
	long       rowId;
	int        itemType;
	String     fromId;
	String     fromName;
	String     fromSubId;
	String     fromSubName;
	String     fromOption1;
	String     fromOption2;
	double     fromLatitude;
	double     fromLongitude;
	/**
	 * The C-suffixed coordinates hold a second position per end; fromStopRecord takes them from
	 * subLat/subLon and fromPlaceRecords from latitudeC/longitudeC.
	 */
	double     fromLatitudeC;
	double     fromLongitudeC;
	String     toId;
	String     toName;
	String     toSubId;
	String     toSubName;
	String     toOption1;
	String     toOption2;
	double     toLatitude;
	double     toLongitude;
	double     toLatitudeC;
	double     toLongitudeC;
	long       lastTime;
	long       favorites;
	String     url;

	/**
	 * The coordinate doubles are not set here, so they keep Java's default 0.0 until a factory
	 * fills them.
	 */
	public RouteItem() {
		rowId       =  -1;
		itemType    =   0;
		fromId      = null;
		fromName    = null;
		fromSubId   = null;
		fromSubName = null;
		fromOption1 = null;
		fromOption2 = null;
		toId        = null;
		toName      = null;
		toSubId     = null;
		toSubName   = null;
		toOption1   = null;
		toOption2   = null;
		lastTime    =  0;
		favorites   =  0;
		url         = null;
	}

	/**
	 * Only type 1 and type 2 are mapped. Any other type returns the default item with itemType 0
	 * and null names.
	 */
	public static RouteItem fromItemRecord(ItemLabels info){
		RouteItem item = new RouteItem();

		// Type 1 fills the to-side position, code, mode and sub id, and stores the station number
		// in fromOption1, the from-side column that toContentValues also writes for 1024..1059.
		if(info.type == 1){
			item.itemType    = ItemLabels.typeForCategory(info.division);
			item.toId        = String.valueOf(info.id);
			item.toName      = info.name;
			item.toLatitude  = info.latitude;
			item.toLongitude = info.longitude;
			item.toOption1   = info.code;
			item.toOption2   = info.mode;
			item.toSubId     = info.daumStationId;
			item.fromOption1 = info.stationNo;
		}
		else if(info.type == 2){
			// Type 2 sets no coordinates, so they stay 0.0, and routeType drives itemType and is
			// also kept in toOption2.
			item.itemType    = ItemLabels.getItemType(info.routeType);
			item.toId        = String.valueOf(info.id);
			item.toName      = info.name;
			item.toOption1   = info.mode;
			item.toOption2   = info.routeType;
		}
		return item;
	}

	public static RouteItem fromStopRecord(SearchItem info){
		RouteItem item = new RouteItem();

		// A null or unrecognised conType falls back to 256 through typeFromCode.
		item.itemType       = typeFromCode(info.conType);
		item.toId           = String.valueOf(info.seq);
		// Both the name and the English name go to MapUtils.pickString, together with the
		// MapUtils.isKorean() result.
		item.toName         = MapUtils.pickString(info.name, info.englishName, MapUtils.isKorean());
		item.toLatitude     = info.lat;
		item.toLongitude    = info.lon;
		item.toLatitudeC    = info.subLat;
		item.toLongitudeC   = info.subLon;
		item.toOption1      = info.vilDong;
		item.toOption2      = info.kindCode;

		return item;
	}

	public static RouteItem fromPlaceRecords(CoordinatePair src, CoordinatePair dest){
		RouteItem item = new RouteItem();

		// 512 is the one itemType for which toContentValues writes both ends' names and
		// coordinates.
		item.itemType       = 512;
		item.fromName       = src.label;
		// Each place's latitude/longitude and latitudeC/longitudeC fill the plain and the "C" pair,
		// for both ends.
		item.fromLatitude   = src.latitude;
		item.fromLongitude  = src.longitude;
		item.fromLatitudeC  = src.latitudeC;
		item.fromLongitudeC = src.longitudeC;
		item.toName         = dest.label;
		item.toLatitude     = dest.latitude;
		item.toLongitude    = dest.longitude;
		item.toLatitudeC    = dest.latitudeC;
		item.toLongitudeC   = dest.longitudeC;

		return item;
	}

	/**
	 * Writes every column whatever the type, including favorites and url; null strings are stored
	 * as SQL nulls by ContentValues.
	 */
	public void fillContentValues(ContentValues initialValues) {
		initialValues.put("item_type", itemType);
		initialValues.put("from_id", fromId);
		initialValues.put("from_name", fromName);
		initialValues.put("from_sub_id", fromSubId);
		initialValues.put("from_sub_name", fromSubName);
		initialValues.put("from_option1", fromOption1);
		initialValues.put("from_option2", fromOption2);
		initialValues.put("from_latitude", fromLatitude);
		initialValues.put("from_longitude", fromLongitude);
		initialValues.put("from_latitude_c", fromLatitudeC);
		initialValues.put("from_longitude_c", fromLongitudeC);
		initialValues.put("to_id", toId);
		initialValues.put("to_name", toName);
		initialValues.put("to_sub_id", toSubId);
		initialValues.put("to_sub_name", toSubName);
		initialValues.put("to_option1", toOption1);
		initialValues.put("to_option2", toOption2);
		initialValues.put("to_latitude", toLatitude);
		initialValues.put("to_longitude", toLongitude);
		initialValues.put("to_latitude_c", toLatitudeC);
		initialValues.put("to_longitude_c", toLongitudeC);
		initialValues.put("last_time", lastTime);
		initialValues.put("favorites", favorites);
		initialValues.put("url", url);
	}

	// Only the columns relevant to the item's type range are written
	public static ContentValues toContentValues(RouteItem item) {
		ContentValues initialValues = new ContentValues();

		// item_type and last_time are written for every type, while favorites and url never are
		// here.
		initialValues.put("item_type",          item.itemType);
		initialValues.put("last_time",          item.lastTime);
		// Checked first, so this range wins; for example itemType 1040 writes the to-side id,
		// name, coordinates, options and sub id, plus from_option1.
		if(item.itemType >= 1024 && item.itemType <= 1059){
			initialValues.put("to_id",          item.toId);
			initialValues.put("to_name",        item.toName);
			initialValues.put("to_latitude",    item.toLatitude);
			initialValues.put("to_longitude",   item.toLongitude);
			initialValues.put("to_latitude_c",  item.toLatitudeC);
			initialValues.put("to_longitude_c", item.toLongitudeC);
			initialValues.put("to_option1",     item.toOption1);
			initialValues.put("to_option2",     item.toOption2);
			initialValues.put("to_sub_id",      item.toSubId);
			initialValues.put("from_option1",   item.fromOption1);
		}
		else if(item.itemType == 512){
			initialValues.put("from_name",      item.fromName);
			initialValues.put("from_latitude",  item.fromLatitude);
			initialValues.put("from_longitude", item.fromLongitude);
			initialValues.put("from_latitude_c",item.fromLatitudeC);
			initialValues.put("from_longitude_c",item.fromLongitudeC);
			initialValues.put("to_name",        item.toName);
			initialValues.put("to_latitude",    item.toLatitude);
			initialValues.put("to_longitude",   item.toLongitude);
			initialValues.put("to_latitude_c",  item.toLatitudeC);
			initialValues.put("to_longitude_c", item.toLongitudeC);
			initialValues.put("to_option1",     item.toOption1);
		}
		else if(item.itemType < 512){
			initialValues.put("to_id",          item.toId);
			initialValues.put("to_name",        item.toName);
			initialValues.put("to_latitude",    item.toLatitude);
			initialValues.put("to_longitude",   item.toLongitude);
			initialValues.put("to_latitude_c",  item.toLatitudeC);
			initialValues.put("to_longitude_c", item.toLongitudeC);
			initialValues.put("to_option1",     item.toOption1);
			initialValues.put("to_option2",     item.toOption2);
		}
		else if(item.itemType == 2048 ){
			initialValues.put("to_name",        item.toName);
			initialValues.put("to_sub_name",    item.toSubName);
			initialValues.put("to_option1",     item.toOption1);
			initialValues.put("to_option2",     item.toOption2);
		}

		return initialValues;
	}

	public static int typeFromCode(String code){
		// Starting at 256 means null or any letter besides B, O or F maps like B: "O" gives 257,
		// "X" gives 256.
		int type = 256;
		if("B".equals(code)){
			type = 256;
		}
		else {
			if("O".equals(code)){
				type = 257;
			}
			else {
				if("F".equals(code)){
					type = 258;
				}
			}
		}
		return type;
	}

	public static String typeCode(int type){
		// Reverses typeFromCode for 256..258; every other type, 512 included, keeps the initial
		// empty code.
		String code = "";
		switch(type){
			case 256:code = "B"; break;
			case 257:code = "O"; break;
			case 258:code = "F"; break;
		}
		return code;
	}

	public static int iconResourceForType(int type){
		// Types without a case give 0, and some types share a drawable: 256 and 258 both use the
		// pin icon, and 1058 and 1059 use the same school bus icon.
		int iconId = 0;
		switch(type){
			case 256:  iconId = R.drawable.list_pin_icon;                  break;
			case 257:  iconId = R.drawable.list_administration_office_icon;break;
			case 258:  iconId = R.drawable.list_pin_icon;                  break;
			case 512:  iconId = R.drawable.list_finder_icon;               break;
			case 1024: iconId = R.drawable.list_busstop_icon;              break;
			case 1025: iconId = R.drawable.list_shuttle_busstop_icon;      break;
			case 1026: iconId = R.drawable.list_bus_shuttle_busstop_icon;  break;
			case 1040: iconId = R.drawable.list_bus_1_icon;                break;
			case 1041: iconId = R.drawable.list_bus_2_icon;                break;
			case 1056: iconId = R.drawable.list_schoolbus_1_icon;          break;
			case 1057: iconId = R.drawable.list_schoolbus_2_icon;          break;
			case 1058: iconId = R.drawable.list_schoolbus_3_icon;          break;
			case 1059: iconId = R.drawable.list_schoolbus_3_icon;          break;
			case 1072: iconId = R.drawable.list_bus_shuttle_busstop_icon;  break;
			default:   iconId = 0;                                         break;
		}
		return iconId;
	}
}
