/*
 * One sale entry: id, title, count, end-time string, price, its product, image URL, summary and
 * payment confirmation URL.
 */
package tw.com.velrenia.app.purchase;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class SaleItemData extends BaseDataModel implements Serializable {
	
	int id;
	String title;
	int count;
	String endTime;
	double price;
	ProductItemData product;
	String image;
	String summary;
	String paymentConfirmUrl;

}
