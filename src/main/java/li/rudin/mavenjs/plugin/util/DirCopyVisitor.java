/*
 * Copies a directory tree into targetPath, keeping each file's path relative to the walk's root
 * and replacing existing files. The first preVisitDirectory call records the root, so each walk
 * needs a new instance. Subtrees whose relative path begins with a META-INF element are skipped.
 */
package li.rudin.mavenjs.plugin.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.maven.plugin.logging.Log;

public class DirCopyVisitor extends SimpleFileVisitor<Path> {
	 private final Path targetPath;
	 private final Log logger;
	 /**
	  * Null until the first directory is visited, which is the walk's root.
	  */
	 private Path sourcePath = null;
	 
	 public DirCopyVisitor(Path targetPath, Log logger) {
		 this.targetPath = targetPath;
		 this.logger = logger;
	 }
	 
	 @Override
	 public FileVisitResult preVisitDirectory(final Path dir,
	         final BasicFileAttributes attrs) throws IOException {
	     if (sourcePath == null) {
	         sourcePath = dir;
	         Files.createDirectories(targetPath);
	     } else {

	    	 Path relativeDir = sourcePath.relativize(dir);
	    	 // Path.startsWith compares whole name elements: root/META-INF/maven gives
	    	 // META-INF/maven and is skipped, while root/js/META-INF gives js/META-INF and is
	    	 // copied.
	    	 if(relativeDir.startsWith("META-INF")){
	    		 return FileVisitResult.SKIP_SUBTREE;
	    	 }
	         Files.createDirectories(targetPath.resolve(relativeDir));
	     }
	     return FileVisitResult.CONTINUE;
	 }

	 @Override
	 public FileVisitResult visitFile(final Path file,
	        final BasicFileAttributes attrs) throws IOException {
	     Path relativePath = sourcePath.relativize(file);
	     Path absoluteTargetPath = targetPath.resolve(relativePath);
	     logger.info(relativePath + " -> " + targetPath);
	     // Overwrites existing targets. preVisitDirectory has created the parent directories,
	     // the target root included.
	     Files.copy(file, absoluteTargetPath, StandardCopyOption.REPLACE_EXISTING);
	     return FileVisitResult.CONTINUE;
	 }
}
