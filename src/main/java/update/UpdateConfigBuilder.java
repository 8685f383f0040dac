package update;

/**
 * Settings of the update engine: who asks (sent to the update server), where packages go and how
 * the engine behaves. The app fills the first part through the setters and hands the builder to
 * UpdateManager.init.
 */
public class UpdateConfigBuilder {
	// 请求参数
	public String applicationName = null;
	public String appName = null;
	public String chipType = null;
	/** Version of the installed software, compared with the server's package version. */
	public String currentVersion = null;
	/** Installed version of the factory ("3") package. */
	public String factoryVersion = null;
	public String defaultHost = null;
	public String host = null;
	public String img = null;
	public String mac = null;
	public String oid = null;
	public String mcid = null;
	/** Device model; some models install through OtaInstaller. */
	public String productModel = null;
	public String uid = null;
	public String cityId = null;
	public String ukey = null;
	/** "2" apk upgrade, "3" factory package. */
	public String upgradeType = "2";

	// 存储
	public String downloadDir = null;
	/** Where update.img goes for the recovery install. */
	public String recoveryDir = "/cache";
	/** Where the factory package is copied for the system installer. */
	public String updateFilePath = "/cache";
	public String encryptSuffix = ".imgs";
	public String defaultUrl = null;

	// 行为
	/** Poll period after boot, ms. */
	public long pollInterval = 600 * 1000L;
	/** Poll period while the server can't be reached, ms. */
	public long defaultPeriod = 600 * 1000L;
	public boolean hideNegativeOnNecessary = true;
	public boolean silentEnabled = false;
	public boolean autoInstall = false;
	/** Packages also go to recoveryDir, for RecoverySystem. */
	public boolean recoveryMode = false;
	public boolean rangeSupported = true;
	/** Decrypt speed when sent to the background, KB/s. */
	public int speedLimitKb = 512;
	public int countdownSeconds = 10;

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setChipType(String chipType) {
		this.chipType = chipType;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public void setDefaultHost(String defaultHost) {
		this.defaultHost = defaultHost;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setMacAddress(String mac) {
		this.mac = mac;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public void setMcid(String mcid) {
		this.mcid = mcid;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	public void setSaveDir(String saveDir) {
		this.downloadDir = saveDir;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUpdateType(String upgradeType) {
		this.upgradeType = upgradeType;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setUkey(String ukey) {
		this.ukey = ukey;
	}
}
