/*
 * Checks, without any window, the rules the storage and resource screens rely on. Sizes are scaled
 * to the largest unit they reach and cut to two decimals, and file names are split at dots into an
 * extension and a base name. Files get validity codes for missing, empty and non-empty files, and
 * the resource filter accepts by extension. Test files are written to a new temporary folder.
 */
package com.dranotia.clientui.device.printer.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.dranotia.util.FileHelper;
import com.dranotia.util.StringUtils;

/** The size and file-name rules the storage and resource screens rest on. */
class StorageRulesTest {
   @Test
   void sizesInTheLargestUnitReachedCutToTwoDecimals() {
      assertEquals("512.0 bytes", StringUtils.sizeFormat(BigInteger.valueOf(512)));
      // 1024 bytes reach the KB unit, so exactly 1 KB prints as 1.0.
      assertEquals("1.0 KB", StringUtils.sizeFormat(BigInteger.valueOf(1024)));
      assertEquals("23.74 KB", StringUtils.sizeFormat(BigInteger.valueOf(24314)));   // 23.744..., cut, not rounded
      // 4194303 is one byte short of 4 MB: 3.99999... is cut to 3.99, not rounded to 4.0.
      assertEquals("3.99 MB", StringUtils.sizeFormat(BigInteger.valueOf(4194303)));
      // 20 shifted left by 30 is 20 times 2^30, exactly 20 GB.
      assertEquals("20.0 GB", StringUtils.sizeFormat(BigInteger.valueOf(20L << 30)));
      // the size as given is in bytes, whatever unit the scaled one takes
      assertEquals("24314.0 bytes", new com.dranotia.util.StorageSize(24314, 2, 1.0).getString());
   }

   @Test
   void extensionAfterTheLastDotAndBaseNameBeforeTheFirst() {
      FileHelper files = FileHelper.getInstance();
      assertEquals("ttf", files.getExtension("Gothic.ttf"));
      assertEquals("gz", files.getExtension("fonts.tar.gz"));
      // A name with no dot comes back whole as its extension.
      assertEquals("README", files.getExtension("README"));
      assertEquals("fonts", files.getBaseName("fonts.tar.gz"));
      // With no dot to cut at, getBaseName throws, so callers must pass a name that holds one.
      assertThrows(StringIndexOutOfBoundsException.class, () -> files.getBaseName("README"));
   }

   @Test
   void onlyExistingNonEmptyFilesAreSentAndTheFilterTakesTheirExtensions() throws Exception {
      File folder = Files.createTempDirectory("rules").toFile();
      File empty = new File(folder, "Empty.ttf");
      File font = new File(folder, "Gothic.ttf");
      Files.write(empty.toPath(), new byte[0]);
      Files.write(font.toPath(), new byte[10]);
      // A file never written is reported as non-existent.
      assertEquals(FileHelper.INVALID_NON_EXISTENT, FileHelper.getInstance().isFileValid(new File(folder, "None.ttf")));
      assertEquals(FileHelper.INVALID_EMPTY, FileHelper.getInstance().isFileValid(empty));
      assertEquals(FileHelper.VALID, FileHelper.getInstance().isFileValid(font));

      // Accepts files ending in ttf or pfb, described as Font.
      ResourceTablePanel.ResourceFilter fonts = new ResourceTablePanel.ResourceFilter(null, Arrays.asList("ttf", "pfb"), "Font");
      assertTrue(fonts.accept(font));
      assertTrue(fonts.accept(folder));                          // folders, to move through them
      File overlay = new File(folder, "Invoice.ovl");
      Files.write(overlay.toPath(), new byte[10]);
      // An extension outside the list is refused even for a non-empty file.
      assertFalse(fonts.accept(overlay));
   }
}
