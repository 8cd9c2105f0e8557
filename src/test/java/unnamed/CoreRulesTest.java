/*
 * Checks, one at a time, the parts the job tests depend on, inside the application that
 * AppHarness.start launches once for the whole class. Each test feeds hand-built input to the
 * shared singletons and static AppConfig fields: XML strings, gzip bytes, digest inputs, record
 * rows, key presses, session replies or traffic counts. It then compares the result with a literal
 * or with the JDK's own MessageDigest and GZIPOutputStream output. Several tests change shared
 * state such as TaskScheduler.phase and mode, the user fields and the stored records. The class
 * fixes no method order, so those tests put back the values that later code reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Rules the core and UI jobs rest on: parsing, transport, stores, the root screen, session and traffic. */
public class CoreRulesTest {
  /**
   * Runs once before any test, so every test shares the same running MIDlet, its screens and its
   * singletons.
   */
  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
  }

  /**
   * The parser takes its paths as a Vector and returns one Vector of matches per path, in the
   * order given, so v[0] below holds the matches for the first path.
   */
  private static Vector[] parse(String xml, String... paths) {
    Vector names = new Vector();
    for (String p : paths) {
      names.addElement(p);
    }
    return XmlParser.acquire().parseString(xml, names);
  }

  @Test
  public void xmlParserFollowsPathsFromTheRootAndDecodesTheFiveEntities() {
    // Paths are dot-separated and start at the root element, so c.k1 matches only the direct child
    // k1 and not the k1 inside d; c.none matches nothing and gives an empty Vector rather than
    // null.
    Vector[] v = parse("<?xml version=\"1.0\"?><c><k1>K&amp;1</k1><tik><v><x>a &amp;lt;b&amp;gt;</x></v><v>&quot;q&apos;</v></tik>"
        + "<x>top</x><d><k1>inner</k1></d></c>", "c.tik.v", "c.k1", "c.x", "c.none");
    assertEquals(2, v[0].size());
    assertEquals("<x>a &lt;b&gt;</x>", v[0].elementAt(0)); // nested content: tags kept, one level decoded
    assertEquals("\"q'", v[0].elementAt(1));
    assertEquals("[K&1]", v[1].toString()); // c.d.k1 is not c.k1
    assertEquals("[top]", v[2].toString());
    assertEquals(0, v[3].size());
    // Parsing the returned fragment again, with its own root x as the path, decodes the second
    // level, so a doubly escaped &lt; becomes < only on the second pass.
    assertEquals("a <b>", parse((String) v[0].elementAt(0), "x")[0].elementAt(0));
    // One pass turns &amp;lt; into the text &lt; and stops there; it does not decode the result a
    // second time into <.
    assertEquals("&lt;", parse("<c><a>&amp;lt;</a></c>", "c.a")[0].elementAt(0));
    // Multi-byte characters pass through the parser unchanged.
    assertEquals("中文", parse("<c><a>中文</a></c>", "c.a")[0].elementAt(0));
  }

  /**
   * Builds a reply body with one leading byte of value 1 in front of the gzip member, and inflate
   * is called with offset 1 so that it starts past that byte; for example, a 20-byte member
   * becomes a 21-byte array.
   */
  private static byte[] prefixed(byte[] gzip) {
    byte[] body = new byte[gzip.length + 1];
    body[0] = 1;
    System.arraycopy(gzip, 0, body, 1, gzip.length);
    return body;
  }

  @Test
  public void gzipInflaterReadsTheMemberAfterThe0x01Prefix() throws Exception {
    StringBuilder sb = new StringBuilder("<c>");
    // Four hundred similar rows give the deflater several kilobytes of repetitive text to encode.
    for (int i = 0; i < 400; i++) {
      sb.append("<v><w>").append(i).append("</w><x>歌曲").append(i % 7).append("</x></v>");
    }
    byte[] text = sb.append("</c>").toString().getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
      gz.write(text);
    }
    assertArrayEquals(text, GzipInflater.inflate(prefixed(out.toByteArray()), 1)); // dynamic Huffman blocks
    // a member with FNAME and a stored (level 0) block, right after the first: no state is left over
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    // A gzip header written by hand as RFC 1952 lays it out: the magic bytes 1f 8b, method 8
    // (deflate), flag 0x08 (FNAME), four zero MTIME bytes, XFL 0 and OS 3.
    raw.write(new byte[] {0x1f, (byte) 0x8b, 8, 0x08, 0, 0, 0, 0, 0, 3});
    // Because the FNAME flag is set, the inflater must skip this zero-terminated name before the
    // deflate data begins.
    raw.write("reply.xml\0".getBytes(StandardCharsets.US_ASCII));
    byte[] small = "<c><s3>OK</s3></c>".getBytes(StandardCharsets.US_ASCII);
    // Level 0 with nowrap set writes raw deflate data made of stored blocks, with no zlib header
    // or checksum in front of it.
    try (DeflaterOutputStream d = new DeflaterOutputStream(raw, new Deflater(0, true))) {
      d.write(small);
    }
    // The 18-byte text fits in the low byte of the little-endian ISIZE field, so the other three
    // bytes are zero.
    raw.write(new byte[] {0, 0, 0, 0, (byte) small.length, 0, 0, 0}); // CRC (not checked), ISIZE
    assertArrayEquals(small, GzipInflater.inflate(prefixed(raw.toByteArray()), 1));
    // "AAAAA" in a dynamic block whose run of zero lengths goes on from the literal/length codes into the distance codes
    byte[] across = HexFormat.of().parseHex("1f8b08000000000000030dc3210100000000906dfe9f1200010951f81905000000");
    assertArrayEquals("AAAAA".getBytes(StandardCharsets.US_ASCII), GzipInflater.inflate(prefixed(across), 1));
  }

  @Test
  public void md5GivesTheStandardHexDigestAndTheSmsSignatureIsItsMiddle() throws Exception {
    // One instance serves all four inputs. The 55-byte string is the longest message whose padding
    // still fits one 64-byte block (55 + 1 + 8), and the last input spans more than one block.
    Md5 md5 = new Md5();
    for (String s : new String[] {"", "abc", "0123456789012345678901234567890123456789012345678901234",
        "J2ME12345678901234567KXT2008version and more than sixty-four bytes of text in one message"}) {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
        hex.append(String.format("%02x", b));
      }
      assertEquals(s, hex.toString(), md5.hexDigest(s)); // the same instance, reset each time
    }
    // The signature is the 16 hex characters from index 8 to 23 of the 32-character digest, that
    // is, the middle 8 bytes of the hash.
    assertEquals(md5.hexDigest("abcKXT2008version").substring(8, 24),
        AppController2.getInstance().encodeSignature("abcKXT2008version"));
  }

  @Test
  public void escapeXmlNamesFiveEntitiesAndWritesOtherCharsAsHexReferences() {
    // The five XML specials become named entities, while plain ASCII such as the space stays as it
    // is.
    assertEquals("a&amp;b&lt;c&gt;&quot;&apos; z", StringUtil.escapeXml("a&b<c>\"' z"));
    // Each character outside ASCII becomes &#x plus four lowercase, zero-padded hex digits; é
    // (U+00E9) becomes &#x00e9;, and the ASCII ! is kept.
    assertEquals("&#x00e9;&#x4e2d;!", StringUtil.escapeXml("\u00e9\u4e2d!"));
    // Every occurrence of the literal pattern is replaced, not only the first.
    assertEquals("x+y+z", StringUtil.replaceAll("x-y-z", "-", "+"));
  }

  @Test
  public void recordStoreWrapperWritesAndReadsBackEveryColumnType() {
    // Four columns with type codes 1 to 4; the reads below show that they come back as Integer,
    // Boolean, String and byte[].
    RecordList schema = new RecordList(4);
    schema.addItem("n", (byte) 1);
    schema.addItem("b", (byte) 2);
    schema.addItem("s", (byte) 3);
    schema.addItem("d", (byte) 4);
    RecordRow one = new RecordRow(schema);
    one.setValue("n", Integer.valueOf(-7));
    one.setValue("b", Boolean.TRUE);
    one.setValue("s", "晚风 ü");
    one.setValue("d", new byte[] {0, 1, (byte) 0xFE});
    RecordRow two = new RecordRow(schema); // defaults
    RecordStoreWrapper store = TaskRegistry.getInstance().create("coreRoundTrip", schema, true);
    assertTrue(store.saveRecord(new RecordRow[] {one, two}));
    one.setValue("s", "replaced");
    assertTrue(store.saveRecord(new RecordRow[] {one, two})); // overwrites record 1
    store.close();
    assertTrue(RecordStoreWrapper.exists("coreRoundTrip"));
    store = TaskRegistry.getInstance().create("coreRoundTrip", schema, false);
    Vector[] rows = store.readRecords();
    store.close();
    assertEquals(2, rows.length);
    // The byte[] column is left out of this string comparison, because an array prints by
    // identity, and is checked separately with assertArrayEquals.
    assertEquals("[-7, true, replaced]", rows[0].subList(0, 3).toString());
    assertArrayEquals(new byte[] {0, 1, (byte) 0xFE}, (byte[]) rows[0].elementAt(3));
    assertEquals("[-1, false, ]", rows[1].subList(0, 3).toString());
    // Deleting the store leaves the name free, so the next run starts from an empty store.
    assertTrue(RecordStoreWrapper.deleteStore("coreRoundTrip"));
    assertFalse(RecordStoreWrapper.exists("coreRoundTrip"));
  }

  private static void home() throws InterruptedException {
    AppHarness.command(3152);
    AppHarness.command(3145);
    AppHarness.waitFor("home", () -> AppHarness.page() == 102 && !AppHarness.root().isVisible(3));
  }

  @Test
  public void rootScreenSendsKeysToTheMenuThenTheDialogThenThePage() throws Exception {
    PopupScreen root = AppHarness.root();
    home();
    // A two-entry menu whose first entry holds a sub-menu of Fonts.menuMain and Fonts.menuPlayer,
    // so the test can reach a second level.
    root.setMenuItems(new MenuItem[] {new MenuItem("去", 1, new MenuItem[] {Fonts.menuMain, Fonts.menuPlayer}), Fonts.menuMain});
    AppHarness.key(21);
    assertTrue(root.isVisible(4));
    assertEquals("选择", root.getLeftText());
    AppHarness.key(1); // opens the sub-menu
    AppHarness.key(22); // closes it
    assertTrue(root.isVisible(4));
    // With no sub-menu open, key 22 closes the whole menu, and the left soft-key label returns to
    // the page's 选项.
    AppHarness.key(22);
    assertFalse(root.isVisible(4));
    assertEquals("选项", root.getLeftText());
    // Open the menu, enter the sub-menu, move down one row and select it; the selection closes the
    // menu and opens page 501.
    AppHarness.key(21);
    AppHarness.key(1);
    AppHarness.key(18);
    AppHarness.key(15); // second row of the sub-menu: 播放器
    assertFalse(root.isVisible(4));
    assertEquals(501, AppHarness.page());

    home();
    int selected = root.getContent().getSelectedIndex();
    // Each showDialog call returns a new id, and the latest dialog becomes the current one. The
    // soft-key labels come from the dialog's commands, so a null left command shows an empty left
    // label.
    int first = root.showDialog("一", new MenuItem("确定", 3152), null);
    int second = root.showDialog("二", null, Fonts.menuCancel);
    assertNotEquals(first, second);
    assertEquals(second, root.getDialogId());
    assertEquals("二", AppHarness.dialogText());
    assertEquals("", root.getLeftText());
    assertEquals("取消", root.getRightText());
    AppHarness.key(21); // no left command: nothing happens, no menu opens behind the dialog
    AppHarness.key(18); // goes to the dialog's body, not to the page
    assertFalse(root.isVisible(4));
    // The page's selection is unchanged, which shows that key 18 never reached the list behind the
    // dialog.
    assertEquals(selected, root.getContent().getSelectedIndex());
    AppHarness.key(22); // 取消 closes it
    assertFalse(root.isVisible(3));
    // Closing the dialog sets the id to -1 and restores the page's own right label, 退出.
    assertEquals(-1, root.getDialogId());
    assertEquals("退出", root.getRightText());
    int third = root.showDialog("三", new MenuItem("确定", 3152), null);
    // Ids are not reused: the third dialog's id differs from both earlier ones.
    assertTrue(third != first && third != second);
    // Key 21 now runs the dialog's left command, which closes the dialog while page 102 stays in
    // place.
    AppHarness.key(21);
    assertFalse(root.isVisible(3));
    assertEquals(102, AppHarness.page());
  }

  /** A focused list 200 high below the header, holding the rows. */
  private static ScrollableList focusedList(Component... rows) {
    // Focusing the list is what lets its selected row report hasFocus, which the next test counts.
    ScrollableList list = ScrollableList.createDefault();
    list.setPosition(AppHarness.root(), 0, 40, 240, 200);
    list.setFocused(true);
    for (Component row : rows) {
      list.append(row);
    }
    return list;
  }

  @Test
  public void listRowsKeepOneFocusAfterARemovalShareTheirColumnAndClearTheirText() {
    ScrollableList list = focusedList(new MenuPanel(new TextLabel("一")), new MenuPanel(new TextLabel("二")), new MenuPanel(new TextLabel("三")));
    // Select the last row and then remove the first one: the selected row moves to index 1, and
    // exactly one row must still report focus.
    list.selectItem(2);
    list.removeAt(0);
    int focused = 0;
    for (int i = 0; i < list.getItemCount(); i++) {
      focused += list.getItem(i).hasFocus() ? 1 : 0;
    }
    assertEquals(1, focused);
    assertTrue(list.getSelectedItem().hasFocus());
    // Inserting a row ahead of the selection keeps focus on the same row, now at a higher index.
    list.insert(0, new MenuPanel(new TextLabel("零")));
    assertTrue(list.getSelectedItem().hasFocus());

    // the column picked in a row of three goes on to a row of two as its last word
    ItemRow narrow = new ItemRow(new String[] {"丁", "戊"});
    ScrollableList rows = focusedList(new ItemRow(new String[] {"甲", "乙", "丙"}), narrow);
    // After two key-16 steps along the three-word row, key 18 moves down into a row with only two
    // words, where the column cannot go past the last index.
    rows.handleKey(16);
    rows.handleKey(16);
    rows.handleKey(18);
    assertEquals(narrow, rows.getSelectedItem());
    assertEquals("戊", narrow.getSelectedText());

    TextPagePanel text = new TextPagePanel("一行字");
    focusedList(text);
    // A null text is stored as an empty string, so getText never returns null.
    text.setText(null);
    assertEquals("", text.getText());
  }

  @Test
  public void textFieldsAreEditedInAMidpTextBox() throws Exception {
    AppHarness.command(3145);
    AppHarness.waitFor("home", () -> AppHarness.page() == 102);
    // Opens the search form, page 701, whose first row is a text field.
    AppController2.getInstance().navigateTo(7, 701, true);
    AppHarness.waitFor("search form", () -> AppHarness.page() == 701 && AppHarness.root().getContent().getItemCount() > 0);
    TextInputField field = (TextInputField) AppHarness.root().getContent().getItem(0);
    AppHarness.root().getContent().selectItem(0);
    // Key 1 on a text field hands editing to a native MIDP TextBox, which becomes the current
    // Displayable.
    AppHarness.key(1);
    AppHarness.waitFor("text box", () -> current() instanceof TextBox);
    TextBox box = (TextBox) current();
    box.setString("星河 x");
    // The box's commands are read through reflection, so the test can find the 确定 command the
    // application added and fire it.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object c : (Vector) commands.invoke(box)) {
      if (((Command) c).getLabel().equals("确定")) { // pressed on its own thread, as the phone does
        // Running the command on a separate thread leaves the test thread free to poll in waitFor
        // until the canvas returns.
        new Thread(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, box)).start();
      }
    }
    AppHarness.waitFor("canvas again", () -> current() == AppController.getInstance().getCanvas());
    // Confirming the box copies its text into the field, including the space and the non-ASCII
    // characters.
    assertEquals("星河 x", field.getInputText());
  }

  private static Displayable current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /**
   * Builds a finished request of type 5 for page 102 carrying the given sequence number, with a
   * null body standing for a request that failed. The test uses 31415 where its comments speak of
   * the gateway probe and 92653 for the direct one.
   */
  private static ReportEntry sessionReply(int sequence, String xml) {
    ReportEntry entry = new ReportEntry(5, 102, new StringBuffer(), sequence, false, false, -1);
    entry.setData(xml == null ? null : xml.getBytes(StandardCharsets.UTF_8));
    return entry;
  }

  @Test
  public void sessionReplySignsInAndAppliesItsValuesAndFailedProbesReset() {
    DeviceEngine engine = DeviceEngine.getInstance();
    int mode = TaskScheduler.mode;
    try {
      TaskScheduler.phase = 1;
      TaskScheduler.mode = 2;
      // A successful reply moves phase 1 to 2, stores k1, e1, u1 and t1, and turns each tik entry
      // into a ticker item titled by its x.
      engine.onResult(sessionReply(92653, "<c><srsh><s3>OK</s3></srsh><k1>K42</k1><e1>13800000001</e1><u1>U7</u1><t1>T9</t1>"
          + "<tik><v><x>头条</x><mn>KXTNEWS</mn><id>3</id><pid>n1</pid></v><v><x>热搜</x><mn>KXTSEARCH</mn><id>晚风</id><pid> </pid></v></tik></c>"));
      assertEquals(2, TaskScheduler.phase);
      assertEquals("K42 13800000001 U7 T9", AppConfig.kid + " " + AppConfig.userPhone + " " + AppConfig.userId + " " + AppConfig.token);
      assertArrayEquals(new String[] {"头条", "热搜"}, DeviceEngine.getTickerTitles());
      assertTrue(DeviceEngine.getTickerItems()[1].contains("<mn>KXTSEARCH</mn>"));
      // A request built after sign-in carries the four session values in its header, in the order
      // k1, e1, u1, t1.
      String header = new ReportEntry(2, 301, new StringBuffer("<k>x</k>"), 1, -1).toXml();
      assertTrue(header, header.contains("<k1>K42</k1><e1>13800000001</e1><u1>U7</u1><t1>T9</t1>"));
      // a reply without e1 and t1 keeps those values
      engine.onResult(sessionReply(92653, "<c><k1>K43</k1><u1>U8</u1></c>"));
      assertEquals("K43 13800000001 U8 T9", AppConfig.kid + " " + AppConfig.userPhone + " " + AppConfig.userId + " " + AppConfig.token);
      // A reply without tik empties the ticker.
      assertEquals(0, DeviceEngine.getTickerTitles().length);

      // With mode 0 (no route known yet), a gateway failure keeps phase 1 and waits for the direct
      // probe; only a second failure drops the phase to 0. With mode 1, a gateway failure alone
      // resets the phase.
      TaskScheduler.phase = 1;
      TaskScheduler.mode = 0;
      engine.onResult(sessionReply(31415, null)); // the gateway failed: the direct probe is still to come
      assertEquals(1, TaskScheduler.phase);
      engine.onResult(sessionReply(92653, null)); // both failed: the next request starts again
      assertEquals(0, TaskScheduler.phase);
      TaskScheduler.phase = 1;
      TaskScheduler.mode = 1;
      engine.onResult(sessionReply(31415, null)); // the known gateway failed
      assertEquals(0, TaskScheduler.phase);
    } finally {
      // Mode is put back so that later requests use the route this run found.
      TaskScheduler.mode = mode;
    }
  }

  /**
   * One day is 86,400,000 ms, and the long literal keeps the product from overflowing: 40 days is
   * 3,456,000,000 ms, above the int maximum of 2,147,483,647.
   */
  private static long daysAgo(int days) {
    return System.currentTimeMillis() - days * 86400000L;
  }

  private static void storeFlow(long today, long month, long time) {
    RecordList schema = FlowMonitor.schemaOf(FlowMonitor.getInstance());
    RecordRow row = new RecordRow(schema);
    row.setValue("todayFlow", "" + today);
    row.setValue("totalFlow", "" + month);
    row.setValue("dateTime", "" + time);
    RecordStoreWrapper store = TaskRegistry.getInstance().create("dataFlow", schema, true);
    store.saveRecord(new RecordRow[] {row});
    store.close();
  }

  /**
   * Reads back row 0 of dataFlow as "today month", the same form in which the counters are
   * compared.
   */
  private static String storedFlow() {
    RecordStoreWrapper store = TaskRegistry.getInstance().create("dataFlow", FlowMonitor.schemaOf(FlowMonitor.getInstance()), false);
    Vector[] rows = store.readRecords();
    store.close();
    return rows[0].elementAt(0) + " " + rows[0].elementAt(1);
  }

  /**
   * Compares year and month in GMT+8. On the first day of a month, yesterday falls in the month
   * before, so the expected month counter depends on the date the test runs.
   */
  private static boolean sameMonth(long a, long b) {
    Calendar x = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    Calendar y = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    x.setTimeInMillis(a);
    y.setTimeInMillis(b);
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.MONTH) == y.get(Calendar.MONTH);
  }

  @Test
  public void flowCountersRestartEachDayAndMonth() throws Exception {
    FlowMonitor flow = FlowMonitor.getInstance();
    long yesterday = daysAgo(1);
    long now = System.currentTimeMillis();
    // at start
    storeFlow(500, 9000, now - 1000);
    // A time from earlier today keeps both counters; a time on an earlier day clears the day
    // counter and keeps the month counter only within the same month; 40 days back is always a
    // different month, so both counters clear.
    flow.checkReset();
    assertEquals("500 9000", AppConfig.todayBytes + " " + AppConfig.monthBytes);
    AppConfig.todayBytes = 0;
    AppConfig.monthBytes = 0;
    storeFlow(500, 9000, yesterday);
    flow.checkReset();
    assertEquals(sameMonth(yesterday, now) ? "0 9000" : "0 0", AppConfig.todayBytes + " " + AppConfig.monthBytes);
    AppConfig.todayBytes = 0;
    AppConfig.monthBytes = 0;
    storeFlow(500, 9000, daysAgo(40));
    flow.checkReset();
    assertEquals("0 0", AppConfig.todayBytes + " " + AppConfig.monthBytes);

    // the first save (past 150 KB) after a start keeps every byte counted since checkReset
    for (long[] c : new long[][] {{now - 1000, 1}, {yesterday, 2}, {daysAgo(40), 3}}) {
      storeFlow(500000, 900000, c[0]);
      AppConfig.todayBytes = 0;
      AppConfig.monthBytes = 0;
      AppConfig.unsavedBytes = 0;
      flow.checkReset();
      flow.addBytes(new byte[153601]);
      String expected = c[1] == 1 ? "653601 1053601"
          : c[1] == 2 && sameMonth(yesterday, now) ? "153601 1053601" : "153601 153601";
      assertEquals(expected, AppConfig.todayBytes + " " + AppConfig.monthBytes);
      assertEquals(0, AppConfig.unsavedBytes);
      // The save runs in the background, so the test waits for it before reading the store.
      AppHarness.awaitSaves();
      assertEquals(expected, storedFlow());
    }
    // 801 shows the counters in M with two decimals
    assertEquals("0.04 M 0.40 M", StringUtil.formatSize(47186, 2) + " " + StringUtil.formatSize(424673, 2));
    // below that in K, with the decimals asked for
    assertEquals("19.5 K", StringUtil.formatSize(20000, 1));
  }

  @Test
  public void userStoreKeepsEveryFieldOverARoundTrip() throws Exception {
    AppController2 app = AppController2.getInstance();
    // The run's real values are kept so they can be restored and saved again at the end, leaving
    // the session intact for later tests.
    String[] texts = {AppConfig.deviceId, AppConfig.kid, AppConfig.userPhone, AppConfig.userId,
        AppConfig.token, AppConfig.serverUrls[5]};
    byte[] reply = "<c><tik><v><x>t</x></v></tik></c>".getBytes(StandardCharsets.UTF_8);
    AppConfig.deviceId = "J2ME12345678901234567";
    AppConfig.kid = "K1";
    AppConfig.userPhone = "139";
    AppConfig.userId = "U1";
    AppConfig.token = "T1";
    AppConfig.loginCount = "1";
    AppConfig.serverUrls[5] = "http://saved/user";
    DeviceEngine.loginXml = reply;
    DeviceEngine.getInstance().udUrl = "u";
    DeviceEngine.getInstance().udVersion = "v2";
    DeviceEngine.getInstance().needUpdate = true;
    AudioPlayer.getInstance().setVolume(30);
    app.hasHelp = 6;
    assertTrue(app.saveUserData());

    // Every field is set to a value different from the saved one, so the reload must restore each
    // of them to pass.
    AppConfig.deviceId = AppConfig.kid = AppConfig.userPhone = AppConfig.userId = AppConfig.token = AppConfig.loginCount = "";
    AppConfig.serverUrls[5] = "";
    DeviceEngine.loginXml = null;
    DeviceEngine.getInstance().udUrl = DeviceEngine.getInstance().udVersion = "";
    DeviceEngine.getInstance().needUpdate = false;
    AudioPlayer.getInstance().setVolume(80);
    app.hasHelp = 1;
    AppController2.callLoadUserData(app);

    assertEquals("J2ME12345678901234567 K1 139 U1 T1 1 http://saved/user",
        AppConfig.deviceId + " " + AppConfig.kid + " " + AppConfig.userPhone + " " + AppConfig.userId + " "
            + AppConfig.token + " " + AppConfig.loginCount + " " + AppConfig.serverUrls[5]);
    assertArrayEquals(reply, DeviceEngine.loginXml);
    assertEquals("u v2 true 30 6", DeviceEngine.getInstance().udUrl + " " + DeviceEngine.getInstance().udVersion + " "
        + DeviceEngine.getInstance().needUpdate + " " + AudioPlayer.getInstance().getVolume() + " " + app.hasHelp);
    assertFalse(AppController2.callGenerateDeviceId(app)); // the saved device id is kept
    // Puts back the run's own values and saves them, so the store again holds the values the
    // running program uses.
    AppConfig.deviceId = texts[0];
    AppConfig.kid = texts[1];
    AppConfig.userPhone = texts[2];
    AppConfig.userId = texts[3];
    AppConfig.token = texts[4];
    AppConfig.serverUrls[5] = texts[5];
    app.saveUserData();
  }
}
