package de.bratano.prolern.plugin;

/** The interface a ProLern plug-in offers to the host program that binds it. */
interface IProlernPlugin {
	String getPluginName();
	int reset();
	boolean hasUpdate();
	int exec(out String[] responseString, String command, in String[] params);
	float queryNumber(out String[] res, String key);
	String queryWord(out String[] res, String key);
	byte[] getImage(int width, int height);
	String[] list(String folder);
	String getContent(String filename);
}
