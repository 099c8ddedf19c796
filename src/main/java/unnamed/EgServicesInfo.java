/*
 * Reports the operating system name from the JVM's os.name property.
 */
package unnamed;

public class EgServicesInfo {

	public EgServicesInfo(String component){
	}

	public String getManagerOs(){
		return System.getProperty("os.name");
	}
}
