// Stand-in for the game launcher that the updater hands over to; the build packs it as target/updater-launcher.jar.
public class Launcher {
	public static void main(String[] args) {
		System.out.println("Launcher started");
	}
}
