/*
 * Holds one device's client ID, name, serial number and language in public mutable fields that the
 * single constructor sets.
 */
package common;

public class DeviceConfig {

	public String clientId;
	public String deviceName;
	public String serialNumber;
	public String language;

	public DeviceConfig(String clientId, String deviceName, String serialNumber, String language) {
		this.clientId = clientId;
		this.deviceName = deviceName;
		this.serialNumber = serialNumber;
		this.language = language;
	}
}
