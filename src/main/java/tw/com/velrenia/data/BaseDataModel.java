package tw.com.velrenia.data;

/**
 * Base of the data beans that are kept as YAML or JSON and handed between screens.
 */
public class BaseDataModel {
}
