// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The services that export to a database or e-mail (rule CallService [service, Configure|Control,
 * [verb, arg]]): JobAccounting, JobAccountingFromDisk, DeviceStatus, PrinterInventory,
 * VariableChange and Statistics, each an object "services.<service>" that sends its events
 * (taskStatus [status, taskId], progress {taskId, numberCompleted, numberOfTargets},
 * archiveChanged {numberOfRecords}). Configure: Get/Set {name(, data)} of its settings (writerData,
 * emailConfig; printerSelection {typeName all|none|deviceIdList|folderList|absoluteDeviceIdList|
 * addDeviceIdList|removeDeviceIdList, typeData}), Test {name writerData, data} (a real check of the
 * writer: a JDBC connection through DriverManager, or a writable directory), "Is Active". The real
 * server writes what it gathers through the writer; the stand-in does so for the printer inventory
 * (rows of id, name, model, serial number, address: a CSV file in the directory, or the table
 * printer_inventory), and keeps the statistics archive: Collect (one record per printer, from its
 * "statistics" attribute), View, Purge, Email (the archive as text by SMTP). Database hosts and mail
 * servers are reached only on this machine's names (CoreServiceFactory.isLocal); the SMTP port is
 * the system property purple.smtpPort (default 25). Objects "dbDriverManager" (ListDbDrivers: a
 * PostgreSQL writer and a CSV file writer), "statisticsService" and "printerInventoryService"
 * (GetUniqueId).
 */
final class Services extends ServerObject {
   static final String[] NAMES = { "JobAccounting", "JobAccountingFromDisk", "DeviceStatus", "PrinterInventory", "VariableChange", "Statistics" };
   private static final Pattern HOST = Pattern.compile("//(\\[[^]]*]|[^/:;?]*)");
   private int nextTask = 1;

   Services(Server server) {
      super(server, "services");
      for (String name : NAMES) {
         new Service(name);
      }
      new ServerObject(server, "dbDriverManager") {
         Element call(Session session, String method, ListElem p) {
            return method.equals("ListDbDrivers") ? drivers() : super.call(session, method, p);
         }
      };
      for (String name : new String[] { "statisticsService", "printerInventoryService" }) {
         new ServerObject(server, name) {
            Element call(Session session, String method, ListElem p) {
               return method.equals("GetUniqueId") ? new StringElem("task" + nextTask++) : super.call(session, method, p);
            }
         };
      }
   }

   static MapElem drivers() {
      return new MapElem()
            .add("PostgreSQL", new MapElem().add("displayableName", "PostgreSQL").add("writerName", "JdbcWriter")
                  .add("dbDriverClassName", "org.postgresql.Driver").add("fields", new MapElem()
                        .add("url", new MapElem().add("default", "jdbc:postgresql://localhost/markvision"))
                        .add("userId", new MapElem()).add("userPassword", new MapElem())))
            .add("CSV", new MapElem().add("displayableName", "CSV files").add("writerName", "CsvWriter")
                  .add("fields", new MapElem().add("directory", new MapElem())));
   }

   /** CallService [service, Configure|Control, [verb(, arg)]] for the services here. */
   Element call(String service, String dispatch, ListElem command) {
      return ((Service)server.object(handle + "." + service)).run(dispatch, command);
   }

   /** The attributes a printer reports beside its capabilities (Device): its statistics (its disk for job accounting is in Storage). */
   static void describe(Device device, int n) {
      if (device.adapter || (device.kind.adapterModel == null)) {
         return;
      }
      boolean disk = (device.kind.adapterFamilyId == -2);
      device.data.add("statistics", new MapElem()
            .add("installed", new MapElem().add("memory", disk ? 256 : 128).add("disk", disk ? "Disk" : "--")
                  .add("duplex", disk ? "Installed" : "--").add("inputTrays", disk ? 3 : 1))
            .add("paper", new MapElem().add("letter", 1200 * n).add("legal", 40 * n).add("a4", 300 * n).add("envelopes", 12 * n))
            .add("jobs", new MapElem().add("printed", 310 * n).add("cancelled", 4 * n).add("pages", 1552 * n))
            .add("sides", new MapElem().add("simplex", 1052 * n).add("duplex", 500 * n))
            .add("supplies", new ListElem()
                  .add(new MapElem().add("type", "Black toner").add("capacity", 10000).add("level", "80%"))
                  .add(new MapElem().add("type", "Fuser").add("capacity", 150000).add("level", "OK"))));
   }

   /** The writer's problem with what the user entered, or null when it can be written to. */
   String check(Element writer) {
      if (writer.hasChild("directory")) {
         File directory = new File(writer.getChild("directory").stringValue());
         return (directory.isDirectory() && directory.canWrite()) ? null : "not a writable directory: " + directory;
      }
      try (Connection connection = connect(writer)) {
         return null;
      } catch (SQLException | ClassNotFoundException e) {
         return e.toString();
      }
   }

   private static Connection connect(Element writer) throws SQLException, ClassNotFoundException {
      String url = writer.getChild("url").stringValue();
      Matcher host = HOST.matcher(url);
      if (host.find() && !host.group(1).isEmpty() && !CoreServiceFactory.isLocal(host.group(1).replaceAll("[\\[\\]]", ""))) {
         throw new SQLException("the stand-in reaches databases on this machine only: " + host.group(1));
      }
      Class.forName(writer.getChild("dbDriverClassName").stringValue());
      DriverManager.setLoginTimeout(5);
      return DriverManager.getConnection(url, writer.getChild("userId").stringValue(), writer.getChild("userPassword").stringValue());
   }

   /** The printers of a printerSelection {typeName, typeData}. */
   List<Device> printers(Element selection) {
      Set<Device> found = new LinkedHashSet<Device>();
      String type = selection.getChild("typeName").stringValue();
      for (Device device : server.devices.devices.values()) {
         if (!device.adapter && (type.equals("all") || inList(device, selection.getChild("typeData")))) {
            found.add(device);
         }
      }
      return new ArrayList<Device>(found);
   }

   private boolean inList(Device device, Element ids) {
      for (ElementIterator i = ids.iterator(); i.hasNext();) {
         ServerObject named = server.objects.get(i.next().stringValue());
         if ((named == device) || ((named instanceof Folder) && contains(((Folder)named).devices, device))) {
            return true;
         }
      }
      return false;
   }

   private static boolean contains(ListElem list, Device device) {
      for (ElementIterator i = list.iterator(); i.hasNext();) {
         if (i.next().stringValue().equals(device.handle)) {
            return true;
         }
      }
      return false;
   }

   /** One service: its settings in data, the devices it is active for, and (Statistics) its archive. */
   final class Service extends ServerObject {
      final String name;
      boolean all;
      final Set<String> active = new LinkedHashSet<String>();
      final List<MapElem> archive = new ArrayList<MapElem>();

      Service(String name) {
         super(Services.this.server, Services.this.handle + "." + name);
         this.name = name;
      }

      Element run(String dispatch, ListElem command) {
         String verb = command.getChild(0).stringValue();
         Element arg = command.hasChild(1) ? command.getChild(1) : NullElem.getInstance();
         switch (dispatch + " " + verb) {
         case "Configure Get":
            Element value = arg.getChild("name").stringValue().equals("printerSelection") ? selection() : get(arg.getChild("name").stringValue());
            if (value == null) {
               throw Server.fail(name + " has no " + arg.getChild("name").stringValue());
            }
            return value;
         case "Configure Set":
            set(arg.getChild("name").stringValue(), arg.getChild("data"));
            return Server.OK;
         case "Configure Test":
            if (!command.hasChild(1)) {
               return BooleanElem.valueOf(!archive.isEmpty());
            }
            String problem = check(arg.getChild("data").getChild("writerParams"));
            return new MapElem().add("state", (problem == null) ? "SUCCESS" : "ERROR").add("message", (problem == null) ? "" : problem);
         case "Configure Is Active":
            MapElem states = new MapElem().add("all", all);
            for (String id : active) {
               states.add(id, "true");
            }
            return states;
         case "Configure View":
            return new MapElem().add("numberOfRecords", archive.size()).add("compressedSize", compressedSize());
         case "Configure Purge":
            archive.clear();
            server.fire(handle, "archiveChanged", new MapElem().add("numberOfRecords", 0));
            return Server.OK;
         case "Control Run":
            Element task = name.equals("Statistics") ? arg.getChild(1) : arg;
            String taskId = task.getChild("taskId").stringValue();
            if (name.equals("Statistics") && arg.getChild(0).stringValue().equals("Email")) {
               String problem2 = email();
               server.fire(handle, "progress", new MapElem().add("taskId", taskId).add("numberCompleted", 10).add("numberOfTargets", 10));
               server.fire(handle, "taskStatus", new ListElem().add(problem2 == null ? "complete" : "stopped").add(taskId));
               return new MapElem().add("state", (problem2 == null) ? "SUCCESS" : "ERROR").add("message", (problem2 == null) ? "" : problem2);
            }
            List<Device> printers = printers(task.getChild("printerSelection"));
            boolean done = name.equals("Statistics") ? collect(printers, taskId) : (write(printers) == null);
            server.fire(handle, "taskStatus", new ListElem().add(done ? "complete" : "stopped").add(taskId));
            return Server.OK;
         default:
            throw Server.fail(name + " does not answer " + dispatch + " " + verb);
         }
      }

      /** Control [Stop, [taskId]]: every task of the stand-in ends within its call, so none is left to stop. */
      Element call(Session session, String method, ListElem p) {
         if (method.equals("Control")) {
            throw Server.fail("no task " + p.getChild(1).getChild(0).stringValue() + " is running");
         }
         return super.call(session, method, p);
      }

      /** The devices it is active for, as a printerSelection. */
      MapElem selection() {
         ListElem ids = new ListElem();
         for (String id : active) {
            ids.add(id);
         }
         return all ? new MapElem().add("typeName", "all").add("typeData", NullElem.getInstance())
               : new MapElem().add("typeName", "absoluteDeviceIdList").add("typeData", ids);
      }

      void set(String key, Element value) {
         if (!key.equals("printerSelection")) {
            if (value.getNumChildren() > 0) {
               data.setChild(key, value);
            } else if (data.hasChild(key)) {
               data.removeChild(key);
            }
            return;
         }
         String type = value.getChild("typeName").stringValue();
         all = type.equals("all") || (all && !type.equals("none") && !type.endsWith("bsoluteDeviceIdList") && !type.equals("deviceIdList"));
         if (!type.startsWith("add") && !type.startsWith("remove")) {
            active.clear();
         }
         Element ids = value.getChild("typeData");
         for (ElementIterator i = (ids instanceof ListElem) ? ids.iterator() : new ListElem().iterator(); i.hasNext();) {
            String id = i.next().stringValue();
            if (type.startsWith("remove")) {
               active.remove(id);
            } else {
               active.add(id);
            }
         }
      }

      boolean collect(List<Device> printers, String taskId) {
         int done = 0;
         for (Device printer : printers) {
            if (printer.get("statistics") != null) {
               archive.add(new MapElem().add("device", printer.handle).add("name", printer.name(true))
                     .add("collected", new Date().toString()).add("statistics", printer.get("statistics").clone()));
            }
            server.fire(handle, "progress", new MapElem().add("taskId", taskId).add("numberCompleted", ++done).add("numberOfTargets", printers.size()));
         }
         server.fire(handle, "archiveChanged", new MapElem().add("numberOfRecords", archive.size()));
         return true;
      }

      String text() {
         StringBuilder text = new StringBuilder();
         for (MapElem record : archive) {
            text.append(record.getChild("collected").stringValue()).append(", ").append(record.getChild("name").stringValue())
                  .append(": ").append(record.getChild("statistics")).append("\r\n");
         }
         return text.toString();
      }

      int compressedSize() {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(text().getBytes("UTF-8"));
         } catch (IOException e) {
            throw Server.fail(e.toString());
         }
         return archive.isEmpty() ? 0 : bytes.size();
      }

      /** Sends the archive as set in emailConfig; the problem, or null when the mail server took it. */
      String email() {
         Element config = get("emailConfig");
         if (config == null) {
            return "no e-mail settings";
         } else if (!CoreServiceFactory.isLocal(config.getChild("smtpServer").stringValue())) {
            return "the stand-in sends mail through this machine only";
         }
         Properties properties = new Properties();
         properties.put("mail.smtp.host", config.getChild("smtpServer").stringValue());
         properties.put("mail.smtp.port", System.getProperty("purple.smtpPort", "25"));
         properties.put("mail.smtp.connectiontimeout", "5000");
         properties.put("mail.smtp.timeout", "5000");
         properties.put("mail.smtp.auth", String.valueOf(!config.getChild("user").stringValue().isEmpty()));
         javax.mail.Session session = javax.mail.Session.getInstance(properties);
         try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(config.getChild("emailFrom").stringValue()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(config.getChild("emailTo").stringValue()));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(config.getChild("ccList").stringValue()));
            message.setSubject("Printer statistics: " + archive.size() + " record(s)");
            message.setText(text());
            Transport transport = session.getTransport("smtp");
            String user = config.getChild("user").stringValue();
            transport.connect(user.isEmpty() ? null : user, user.isEmpty() ? null : config.getChild("password").stringValue());
            try {
               transport.sendMessage(message, message.getAllRecipients());
            } finally {
               transport.close();
            }
            return null;
         } catch (MessagingException e) {
            return e.toString();
         }
      }

      /** Writes a row per printer through the writer set; the problem, or null. */
      String write(List<Device> printers) {
         Element writer = get("writerData.writerParams");
         if (writer == null) {
            return "no writer";
         }
         List<String[]> rows = new ArrayList<String[]>();
         for (Device printer : printers) {
            rows.add(new String[] { printer.handle, printer.name(true), printer.get("configuration.summary.modelName").stringValue(),
                  printer.get("configuration.summary.serialNumber").stringValue(), printer.address });
         }
         if (writer.hasChild("directory")) {
            try (Writer out = new FileWriter(new File(writer.getChild("directory").stringValue(), name + ".csv"), true)) {
               for (String[] row : rows) {
                  out.write(String.join(",", row) + "\r\n");
               }
               return null;
            } catch (IOException e) {
               return e.toString();
            }
         }
         try (Connection connection = connect(writer);
               PreparedStatement insert = connection.prepareStatement("insert into printer_inventory values (?, ?, ?, ?, ?)")) {
            for (String[] row : rows) {
               for (int i = 0; i < row.length; i++) {
                  insert.setString(i + 1, row[i]);
               }
               insert.executeUpdate();
            }
            return null;
         } catch (SQLException | ClassNotFoundException e) {
            return e.toString();
         }
      }
   }
}
