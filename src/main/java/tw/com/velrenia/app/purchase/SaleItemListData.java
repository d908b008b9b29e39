/*
 * Serializable container for the sale item array loaded by ConnectTask.
 */
package tw.com.velrenia.app.purchase;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class SaleItemListData extends BaseDataModel implements Serializable {

	SaleItemData[] saleItems;
	

}
