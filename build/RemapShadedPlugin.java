/*
 * Rewrites a jar so that references in its class files to types under the shaded IntelliJ prefix
 * name the same types under com/intellij/, and copies every other entry unchanged. main reads
 * args[0] and writes args[1]. Each entry is read in full, class entries pass through ClassReader,
 * ClassRemapper and ClassWriter, and all entries are written in the input's order under their own
 * names.
 */
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.commons.ClassRemapper;
import jdk.internal.org.objectweb.asm.commons.Remapper;

/**
 * Copies the published kotlin-android-extensions compiler plugin, which is built for the shaded
 * compiler (org.jetbrains.kotlin.com.intellij.*), with its class references pointed at the
 * unshaded compiler that kotlin-maven-plugin runs (com.intellij.*).
 * Usage: java --add-exports ... RemapShadedPlugin.java in.jar out.jar
 */
public class RemapShadedPlugin {
    private static final String SHADED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Example: org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement, and a name without the prefix comes back as it was.
                return name.startsWith(SHADED) ? "com/intellij/" + name.substring(SHADED.length()) : name;
            }
        };
        try (ZipFile in = new ZipFile(args[0]); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // This is a fresh entry with only the name, because the original entry's recorded
                // sizes and checksum would not match the rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
    }
}
