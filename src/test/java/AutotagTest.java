/*
 * Runs Autotag's steps in main's order over a temporary project: one walk collects sprite meta
 * files, a second finds scenes and the sprites they reference, each sprite is tagged once per
 * scene that uses it, and applyTag then rewrites the packing tag in each meta file.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutotagTest {

	@Rule
	public TemporaryFolder project = new TemporaryFolder();

	/**
	 * An empty guidLine gives a meta file with no guid line at all.
	 */
	static String meta(String guidLine) {
		return "fileFormatVersion: 2\n" + guidLine + "TextureImporter:\n  spritePackingTag: Old\n  userData: \n";
	}

	Path write(String name, String text) throws IOException {
		Path file = project.getRoot().toPath().resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
		return file;
	}

	@Test
	public void tagsSpritesByScene() throws IOException {
		Path shared = write("Assets/Sprites/shared.png.meta", meta("guid: 1111aaaa\n"));
		Path menuOnly = write("Assets/Sprites/menu.png.meta", meta("guid: 2222bbbb\n"));
		Path unused = write("Assets/Sprites/unused.png.meta", meta("guid: 3333cccc\n"));
		Path unregistered = write("Assets/Sprites/unregistered.png.meta", meta(""));
		write("Assets/Scenes/Menu.unity", "  m_Sprite: {fileID: 21300000, guid: 1111aaaa, type: 3}\n"
				+ "  m_Sprite: {fileID: 21300000, guid: 2222bbbb, type: 3}\n");
		write("Assets/Scenes/Level.unity", "  m_Sprite: {fileID: 21300000, guid: 1111aaaa, type: 3}\n");
		// totalCommon is static and keeps counts from earlier runs, so the check at the end
		// compares against this value instead of a fixed number.
		int commonBefore = Autotag.Sprite.totalCommon;

		// main's order, answering y to every scene
		Autotag.SpriteFinder sprf = new Autotag.SpriteFinder();
		Files.walkFileTree(project.getRoot().toPath(), sprf);
		Autotag.spriteMetaFiles = sprf.spriteMetaFiles;
		Autotag.SceneFinder scnf = new Autotag.SceneFinder();
		Files.walkFileTree(project.getRoot().toPath(), scnf);
		for (Autotag.Scene scene : scnf.sceneFiles)
			for (Autotag.Sprite sprite : scene.sprites)
				sprite.tag(scene.sceneName);
		for (Autotag.Sprite sprite : Autotag.spriteMetaFiles.values())
			sprite.applyTag();

		// Three, not four: the meta file without a guid is not collected.
		assertEquals(3, sprf.spriteMetaFiles.size());
		// shared.png is referenced by both Menu and Level, so its tag becomes Common.
		assertEquals(meta("guid: 1111aaaa\n").replace("Old", "Common"), new String(Files.readAllBytes(shared)));
		// Referenced only in Menu.unity, so the tag is that scene's name.
		assertEquals(meta("guid: 2222bbbb\n").replace("Old", "Menu"), new String(Files.readAllBytes(menuOnly)));
		// No scene uses this sprite, so the tag is cleared, leaving "spritePackingTag: " with its
		// trailing space.
		assertEquals(meta("guid: 3333cccc\n").replace(" Old", " "), new String(Files.readAllBytes(unused)));
		assertEquals(meta(""), new String(Files.readAllBytes(unregistered)));
		assertEquals(commonBefore + 1, Autotag.Sprite.totalCommon);
	}
}
