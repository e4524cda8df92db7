/*
 * Walks the directory holding the running class or jar twice. The first walk collects every
 * *.png.meta file that has a guid line into a map keyed by guid. The second walk scans each
 * *.unity file's text for those guids to build that scene's sprite set, so it must run after the
 * map is filled. After a y/n answer per scene, each confirmed scene tags its sprites. Finally,
 * every mapped meta file is rewritten with its spritePackingTag line set to the resulting tag, or
 * left empty when no confirmed scene used it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;

/*
 * Autotag v1
 * This program tags app sprites for optimized packing
 */
public class Autotag {
	
	//globals
	static Scanner input;
	static HashSet<Scene> sceneFiles;
	static HashMap<String, Sprite> spriteMetaFiles;
	
	/**
	 * Used both in the messages and as the tag given to a sprite reached from two or more
	 * confirmed scenes.
	 */
	static String commonTag = "Common";
	
	public static void main(String[] args) throws URISyntaxException, IOException {
		
		input = new Scanner(System.in);
		
		System.out.println("Autotag v1\n");
		System.out.println("This program, when run from the Project directory, will tag all PNG sprites with the appropriate packing tags by scene.");
		System.out.println("Sprites tagged for more than one scene will be tagged " + commonTag + ".");
		System.out.println("This program will overwrite tags on all sprites.\n");
		
		System.out.println("Proceed (y/n)? Leave blank for (n).");
		
		if(!getYN())
			System.exit(0);
		
		//get the path of whatever we are running as
		Path currentPath = Paths.get(Autotag.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		
		//if we are a jar, use the directory containing it
		if(currentPath.toString().endsWith(".jar"))
			currentPath = currentPath.getParent();
		
		//------------------------------
		//phase 1. find all *.png.meta files recursively and parse the guids
		System.out.println("\nFinding all sprite meta files...");
		SpriteFinder sprf = new SpriteFinder();
		Files.walkFileTree(currentPath, sprf);
		
		// Sprites whose meta file had no guid line are not in this map, so phase 4 never rewrites
		// them.
		spriteMetaFiles = sprf.spriteMetaFiles;
		
		//------------------------------
		//phase 2. find all *.unity files recursively and parse the scene names as well as associated guids
		System.out.println("\nFinding scenes and associated sprites...");
		
		SceneFinder scnf = new SceneFinder();
		Files.walkFileTree(currentPath, scnf);
		
		sceneFiles = scnf.sceneFiles;
		
		//------------------------------
		//phase 3. for each scene add only the sprite tag to their sprites respectively
		//(including shared sprites)
		System.out.println();
		
		// HashSet order makes the prompt order vary, but the final tags do not depend on it: any
		// second confirmed scene turns a sprite Common.
		for(Scene scene : sceneFiles) {
			
			System.out.println("Tag " + scene.sprites.size() + " sprites associated with " + scene.sceneName + " (y/n)?");
			
			if(getYN())
				for(Sprite sprite : scene.sprites)
					sprite.tag(scene.sceneName);
		}
		
		//------------------------------
		//phase 4. for each sprite rewrite its meta file with the tag (cleared if untagged)
		System.out.println("Applying tags. WARNING: Do not interrupt or important data might be lost!");

		
		// Untagged sprites are rewritten too, which empties any existing packing tag.
		for(Sprite sprite : spriteMetaFiles.values()) {
			sprite.applyTag();
			System.out.println(sprite.filePath.toString() + (sprite.tag.isEmpty() ? " tag cleared." : " tagged " + sprite.tag));
		}
		
		//------------------------------
		//finalize
		System.out.println("Finished. " + Sprite.totalCommon + " sprites marked " + commonTag + ".");
		
	}
	
	/**
	 * Only input starting with y or Y counts as yes; an empty line counts as no.
	 */
	static boolean getYN() {
		String inString = input.nextLine();
		return (inString.length() > 0 && (inString.charAt(0) == 'y' || inString.charAt(0) == 'Y'));
	}
	
	static class SpriteFinder extends SimpleFileVisitor<Path> {
		
		static PathMatcher spriteMetaMatcher = FileSystems.getDefault().getPathMatcher("glob:*.png.meta");
		
		public HashMap<String, Sprite> spriteMetaFiles = new HashMap<String, Sprite>();
		
		public SpriteFinder() {
			
		}

		@Override
		public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
			
			Path name = filePath.getFileName();
			
			// getFileName returns null for a root path, so that case is skipped before matching.
			if (name != null && spriteMetaMatcher.matches(name))
				System.out.println(parseSprite(filePath));
			
			return FileVisitResult.CONTINUE;
		}
		
		/**
		 * Reads up to the first line starting with "guid:" and keeps its second space-separated
		 * token, so "guid: 3fa9" gives "3fa9". A file without such a line is returned
		 * unregistered.
		 */
		private Sprite parseSprite(Path filePath) throws IOException {
			
			Sprite sprite = new Sprite();
			sprite.filePath = filePath;
			
			BufferedReader reader = null;
			try {
				
				reader = new BufferedReader(new InputStreamReader(Files.newInputStream(filePath)));
				String line;
				
				while(true) {
					line = reader.readLine();
					// No guid line: the sprite is not registered
					if(line == null)
						return sprite;
					if(line.startsWith("guid:")) {
						sprite.guid = line.split(" ")[1];
						break;
					}
				}
			} finally {
				if(reader != null)
					reader.close();
			}
			
			// A later meta file with the same guid replaces the earlier entry.
			spriteMetaFiles.put(sprite.guid, sprite);
			
			return sprite;
		}
	}
	
	static class SceneFinder extends SimpleFileVisitor<Path> {
		
		static PathMatcher sceneMatcher = FileSystems.getDefault().getPathMatcher("glob:*.unity");
		
		public HashSet<Scene> sceneFiles = new HashSet<Scene>();
		
		public SceneFinder() {
			
		}

		@Override
		public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
			
			Path name = filePath.getFileName();
			
			if (name != null && sceneMatcher.matches(name))
				System.out.println(parseScene(filePath));
			
			return FileVisitResult.CONTINUE;
		}
		
		private Scene parseScene(Path filePath) throws IOException {
			
			Scene scene = new Scene();
			scene.filePath = filePath;
			// Keeps the file name up to its first dot, so "Intro.menu.unity" becomes "Intro".
			scene.sceneName = filePath.getFileName().toString().split("\\.")[0];
			
			BufferedReader reader = null;
			try {
				
				reader = new BufferedReader(new InputStreamReader(Files.newInputStream(filePath)));
				String line;
				
				while(true) {
					line = reader.readLine();
					if(line == null)
						break;
					// Plain substring test of every line against every known guid, so the cost
					// grows with lines times sprites.
					for(String guid : spriteMetaFiles.keySet()) {
						if(line.contains(guid))
							scene.sprites.add(spriteMetaFiles.get(guid));
					}
				}
			} finally {
				if(reader != null)
					reader.close();
			}
			
			// Scene keeps Object identity equality, so each scene file adds its own entry even
			// when names repeat.
			sceneFiles.add(scene);
			
			return scene;
		}
		
	}
	
	static class Scene {
		
		public Path filePath;
		public String sceneName;
		/**
		 * Holds the same Sprite objects as the guid map, so several matching lines for one guid
		 * leave a single entry.
		 */
		public HashSet<Sprite> sprites = new HashSet<Sprite>();
		
		public Scene() {
			
		}
		
		@Override
		public String toString() {
			return sceneName + " " + sprites.size() + " sprites";
		}
		
	}
	
	static class Sprite {
		
		public static int totalCommon = 0;
		
		public Path filePath;
		public String guid;
		public String tag = new String();
		
		public Sprite() {
			
		}
		
		@Override
		public String toString() {
			return guid + " " + filePath.getFileName().toString();
		}
		
		/**
		 * First call with "Level1" sets "Level1". A second call with any scene, even one with the
		 * same name, sets Common and counts it once. Later calls change nothing.
		 */
		public void tag(String tag) {
			
			if(this.tag.isEmpty())
				this.tag = tag;
			else if(!this.tag.equals(commonTag)) {
				this.tag = commonTag;
				totalCommon++;
			}
		}
		
		/**
		 * The whole file is read into memory before any write. Only lines beginning with two
		 * spaces and "spritePackingTag:" are replaced, and every line is rewritten ending in \n.
		 */
		public void applyTag() throws IOException {
			
			BufferedReader reader = null;
			OutputStream out = null;
			try {
				reader = new BufferedReader(new InputStreamReader(Files.newInputStream(filePath)));
				String line, newFile = new String();
				
				while(true) {
					line = reader.readLine();
					
					if(line == null)
						break;
					if(line.startsWith("  spritePackingTag:"))
						newFile += "  spritePackingTag: " + tag + '\n';
					else
						newFile += line + '\n';
				}
				
				// Opened only after reading ends, because newOutputStream truncates the file and
				// reading afterwards would find it empty.
				out = Files.newOutputStream(filePath);
				out.write(newFile.getBytes());
			} finally {
				if(reader != null)
					reader.close();
				if(out != null)
					out.close();
			}
		}
		
	}

}
