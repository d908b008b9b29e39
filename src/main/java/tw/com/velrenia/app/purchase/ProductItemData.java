/*
 * Holds one product's details: id, name, image URLs, HTML description and summary.
 */
package tw.com.velrenia.app.purchase;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class ProductItemData extends BaseDataModel implements Serializable{
	int id;
	String productName;
	String[] images;
	String description;
	String summary;
}
