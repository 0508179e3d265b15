package com.dranotia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.help.HelpSet;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Every help id the client's code passes has its help: found from the code's own calls of the help buttons (a
 * literal, a constructor parameter followed to the calls that give it, a value put under the map key the call
 * reads, or the config values a getValue names), not from a list kept here.
 */
class HelpIdsTest {
   /** The client's source files, comments left out. */
   static final Map<String, String> SOURCE = new TreeMap<String, String>();
   /**
    * A string literal at the start of the expression or right after ? or :, so both sides of a
    * conditional count; a literal after "(" in a nested call does not. flag ? "A" : "B" gives A
    * and B.
    */
   static final Pattern ID = Pattern.compile("(?:^|[?:])\\s*\"([^\"]+)\"");

   static {
      try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
         for (Path f : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
            // ISO-8859-1 maps every byte to a char, so no source file fails to decode.
            SOURCE.put(f.toString(), code(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1)));
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** The text without its comments. */
   static String code(String text) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if ((c == '"') || (c == '\'')) {
            int end = i + 1;
            while (text.charAt(end) != c) {
               end += (text.charAt(end) == '\\') ? 2 : 1;
            }
            b.append(text, i, end + 1);
            i = end;
         } else if (text.startsWith("//", i)) {
            // Stops before the newline, so the line break is kept.
            i = (text.indexOf('\n', i) < 0) ? text.length() : text.indexOf('\n', i) - 1;
         } else if (text.startsWith("/*", i)) {
            // i lands on the closing '/', which the loop's increment then passes.
            i = text.indexOf("*/", i) + 1;
         } else {
            b.append(c);
         }
      }
      return b.toString();
   }

   /** The arguments of the call whose parenthesis is at open. */
   static List<String> arguments(String text, int open) {
      List<String> args = new ArrayList<String>();
      int depth = 0;
      // Depth counts all three bracket kinds, so commas inside nested calls, arrays and lambda
      // bodies do not split. An empty call gives one empty argument.
      for (int i = open, start = open + 1; ; i++) {
         char c = text.charAt(i);
         if ((c == '"') || (c == '\'')) {
            while (text.charAt(++i) != c) {
               i += (text.charAt(i) == '\\') ? 1 : 0;
            }
         } else if ((c == '(') || (c == '{') || (c == '[')) {
            depth++;
         } else if (((c == ')') || (c == '}') || (c == ']')) && (--depth == 0)) {
            args.add(text.substring(start, i).trim());
            return args;
         } else if ((c == ',') && (depth == 1)) {
            args.add(text.substring(start, i).trim());
            start = i + 1;
         }
      }
   }

   /** The arguments of each call that opens with this pattern in the files chosen, the file first. */
   static List<List<String>> calls(String pattern, java.util.function.BiPredicate<String, String> files) {
      List<List<String>> found = new ArrayList<List<String>>();
      SOURCE.forEach((file, text) -> {
         if (files.test(file, text)) {
            for (Matcher m = Pattern.compile(pattern).matcher(text); m.find();) {
               // m.end() - 1 must be the call's '(': every pattern ends on it, the put pattern
               // through a lookahead that consumes nothing. The file goes first, so argument i is
               // at i + 1.
               List<String> args = arguments(text, m.end() - 1);
               args.add(0, file);
               found.add(args);
            }
         }
      });
      return found;
   }

   /**
    * The help ids that an expression in that file can be. Where strict, an expression whose source is none of
    * those this test follows fails the test.
    */
   static Set<String> ids(String expression, String file, boolean strict) {
      Set<String> ids = new TreeSet<String>();
      boolean known = false;
      // known turns true only when a literal is found.
      for (Matcher m = ID.matcher(expression); m.find(); known = true) {
         ids.add(m.group(1));
      }
      // a value put under the map key it reads
      for (Matcher m = Pattern.compile("\\.get\\s*\\(\\s*(\"[^\"]+\")\\s*\\)").matcher(expression); m.find(); known = true) {
         // Each put of that same literal key anywhere in the source; put.get(2) is its value.
         for (List<String> put : calls("\\.put\\s*\\((?=\\s*" + Pattern.quote(m.group(1)) + "\\s*,)", (f, t) -> true)) {
            ids.addAll(ids(put.get(2), put.get(0), false));
         }
      }
      // the config values it reads: those of every key of that last name in Core and MarkVision
      Matcher config = Pattern.compile("getValue\\s*\\(.*\"\\.(\\w+)\"\\s*\\)").matcher(expression);
      if (config.find()) {
         known = true;
         values(ConfigResourceManager.getConfigResource("Core")._settings, config.group(1), ids);
         values(ConfigResourceManager.getConfigResource("MarkVision")._settings, config.group(1), ids);
      }
      String text = SOURCE.get(file);
      String type = Paths.get(file).getFileName().toString().replace(".java", "");
      if (expression.matches("\\w+")) {
         // a local value: what is assigned to it
         for (Matcher m = Pattern.compile("\\b" + expression + "\\s*=\\s*([^;=][^;]*);").matcher(text); m.find(); known = true) {
            ids.addAll(ids(m.group(1), file, false));
         }
         // a parameter of a constructor: what the calls of that constructor give in its place
         for (Matcher m = Pattern.compile("\\b" + type + "\\s*\\(([^()]*)\\)\\s*(throws[^{;]*)?\\{").matcher(text); m.find();) {
            String[] parameters = m.group(1).split(",");
            for (int i = 0; i < parameters.length; i++) {
               if (!text.substring(0, m.start()).trim().endsWith("new") && parameters[i].trim().matches(".*\\b" + expression + "(\\[\\])?")) {
                  known = true;
                  List<List<String>> callers = calls("\\bnew\\s+" + type + "\\s*\\(", (f, t) -> true);
                  callers.addAll(calls("\\bsuper\\s*\\(", (f, t) -> Pattern.compile("\\bextends\\s+" + type + "\\b").matcher(t).find()));
                  callers.addAll(calls("\\bthis\\s*\\(", (f, t) -> f.equals(file)));
                  for (List<String> call : callers) {
                     // Only calls with as many arguments as the declaration has parameters; a call
                     // passing the same name on, as this(x), is not followed again.
                     if ((call.size() == parameters.length + 1) && !call.get(i + 1).equals(expression)) {
                        ids.addAll(ids(call.get(i + 1), call.get(0), false));
                     }
                  }
               }
            }
         }
      }
      // Non-strict lookups follow an expression as far as they can and return whatever they found.
      assertTrue(known || !strict, "where the help id " + expression + " given in " + file + " comes from");
      return ids;
   }

   static void values(Hashtable settings, String name, Set<String> into) {
      settings.forEach((key, value) -> {
         if (value instanceof Hashtable) {
            values((Hashtable)value, name, into);
         } else if (key.equals(name)) {
            // A matching value is taken to be a string.
            into.add((String)value);
         }
      });
   }

   /** The help ids given to the last argument of every call of that class's constructor. */
   static Set<String> passedTo(String type) {
      Set<String> ids = new TreeSet<String>();
      for (List<String> call : calls("\\bnew\\s+" + type + "\\s*\\(", (f, t) -> true)) {
         ids.addAll(ids(call.get(call.size() - 1), call.get(0), true));
      }
      return ids;
   }

   @Test
   void everyHelpIdTheCodePassesHasItsHelp() throws Exception {
      // the field help popups: a topic of the help set
      Set<String> topics = passedTo("MVPHelpButton");
      // one of each way an id reaches a button: written there, a constructor's parameter, a map's value, the config
      assertTrue(topics.containsAll(Arrays.asList("AccountName", "TableColumnsInUse", "GFDSelectedDevices", "PropertyTag")), topics.toString());
      HelpSet help = MVPHelpButtonHelper.getInstance().getHelpSet();
      for (String id : topics) {
         new MVPHelpButton(new JLabel(), id);
         try (InputStream in = javax.help.Map.ID.create(id, help).getURL().openStream()) {
            // The whole page is read through the \A delimiter; without its tags it must hold more
            // than 10 characters.
            assertTrue(new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next().replaceAll("<[^>]*>", "").trim().length() > 10, id);
         }
      }
      // the older popups read the Help bundle
      Set<String> texts = passedTo("ChicletHelpPanel");
      assertFalse(texts.isEmpty());
      for (String key : texts) {
         assertFalse(ResourceBundle.getBundle("prop/Help").getString(key).isEmpty(), key);
      }
      // the Tips links: a page of the server the client is connected to, which URLLauncher reaches for a file:// name
      Set<String> tips = passedTo("MVPContextHelpButton");
      assertTrue(tips.containsAll(Arrays.asList("tips_folder_filter", "tips_custom_tables")), tips.toString());
      for (String id : tips) {
         String url = ResourceBundle.getBundle("prop/Label").getString("URL." + id);
         assertTrue(url.startsWith("file://") && !new File(url.substring(7)).exists(), url);
      }
   }
}
