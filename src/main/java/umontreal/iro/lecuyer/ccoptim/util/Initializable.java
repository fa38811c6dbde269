package umontreal.iro.lecuyer.ccoptim.util;

import java.util.Map;

/**
 * Interface for classes that can be initialized with parameters.
 * 
 */
public interface Initializable {

	/**
	 * Initialize the instance using the parameters contained in <code>objs[0], objs[1], ...</code>
	 * 
	 * @param objs array of parameters
	 */
	void initFromArray(Object[] objs);

	/**
	 * Similar to initFromArray except that it uses parameters contained in a string.
	 */
	void initFromString(String s);

	/**
	 * Initialize the instance using the parameters contained in a map; keys correspond to names of parameters while
	 * values correspond to values of parameters.
	 * 
	 * @param map map
	 */
	void initFromMap(Map<String, Object> map);

	/**
	 * 
	 * @return true if class implements initialization using an array
	 */
	boolean canInitFromArray();

	/**
	 * 
	 * @return true if initialize using a string is implemented
	 */
	boolean canInitFromString();
	
	/**
	 * Return true if initialization using a map is implemented
	 * @return true if initialize using a map is implemented
	 */
	boolean canInitFromMap();
}
