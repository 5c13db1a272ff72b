/*
 * Holds the game's chat state in static fields and turns each message into two views. One view is
 * wrapped plain-text lines in messages/messageColors, painted as an overlay just above the bottom
 * of the screen. The other is a markup row stored in a per-channel cache and inserted into
 * chatForm's list for the current channel. handlePacket decodes an incoming message and hands it
 * to addMessage, which strips tags, wraps, trims the overlay and pushes the row; buildPacket
 * encodes outgoing chat and settings. initChat must run before addMessage, reset or switchChannel,
 * because they dereference chatForm and cachedMessages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatLog{
	public ChatLog() {
	}
	/**
	 * 各频道屏蔽标志, 值为1时忽略该频道消息
	 */
	public static byte[] channelMuted = new byte[7];
	/** 信息条数*/
	public static int bufferedCount = 0;
	/** 滚动更新时间*/
	public static int tickCounter = 0;
	/** 频道颜色*/
	public static String[] channelColors = new String[]{"37FF00","FF5FFE","FF6905","FFB000","c3c066","00D9FF","FFFF8D"};
	/** 频道标识*/
	public final static String[] channelTags = new String[]{"[私]","[队]","[家]","[会]","[场]","[官]","[世]"};
	/** 聊天log行终止模板*/
	public static String rowTemplate = "<tr><td><a nm='$v'>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c'>说：$text</a></td></tr>";
	/** 聊天log图片终止模板 #0-#9*/
	public static String iconTemplate = "</a><a type='chat' pic='$p'/><a c='$c'>";
	/** 聊天Form*/
	public static FormPanel chatForm;
	/**显示的消息*/ 
	public static Vector messages = new Vector();
	/**消息颜色*/ 
	public static Vector messageColors = new Vector();
	//// Display modes
	/**显示模式, 0=永久显示. 1=自动消失*/
	public static byte displayMode = 0;
	/**自动消失模式下的最大行数*/
	public static byte linesLimitSmall = 0x0;
	/**永久显示模式下的最大行数*/
	public static byte linesLimit = 1;
	/**当前可显示行数*/
	public static byte visibleLineCount = 1;
	public static int panelWidth = 250;
	public static int historyLimit = 30;
	/** 各频道消息缓存, 每个频道占20条*/
	public static String[] cachedMessages;
	/** 当前频道*/
	public static byte currentChannel = 0x6;
	/** 上次消息来源*/
	public static long lastSenderId = -1;
	/** 是否是收到的OR 是发送的*/
	public static boolean lastIncoming = false;
	/** 最后最近的一条消息*/
	public static String lastMessage;
	/** 新消息*/
	public static boolean[] unreadFlags = new boolean[]{false,false,false,false,false,false,false};
	
	/**
	 * Incremented on each paintMessages call; drawColoredText uses animFrame / 3 % 2 so every icon
	 * alternates between two frames every three paints.
	 */
	private static int animFrame = 0;
	
	/**
	 * Ten placeholder characters indexed by digit: stripTags turns "#d" into barChars[d], and
	 * drawColoredText turns that character back into the icon toIconCode(d).
	 */
	public static char[] barChars;

	static {
		ChatLog.barChars = new char[] {	'▁', '▂', '▃', '▄', '▅', '▆', '▇', '█', '▉', '▊' };
	}
	
	public static void initChat()
	{
		chatForm = new FormPanel(GameCanvas2.instance, GameCanvas2.instance);

		try {
			chatForm.load(GameCanvas2.instance.readEncodedResource("/xml/chat.xml"), "form");
		} catch (Exception e) {
			System.out.println("loadchatForm error");
		}

		// Fade mode may use about a third of the screen above a 20-pixel margin, e.g. screenHeight
		// 320 and lineHeight 15 give (300 / 3) / 15 = 6 lines.
		linesLimitSmall = (byte) ((GameCanvas.screenHeight - 20) / 3 / GameCanvas2.lineHeight);

		if (GameCanvas.screenHeight > 220)
			linesLimit = 3;
		else
			linesLimit = 1;

		visibleLineCount = linesLimit;

		// 120 slots make six blocks of 20; channel 6 is folded into block 5, so no seventh block
		// is needed, and the newest entry sits at the start of each block.
		cachedMessages = new String[120];

		unreadFlags = new boolean[] { false, false, false, false, false, false,	false };
	}
	
	/**
	 * 重置聊天频道
	 */
	public static void reset()
	{
		messages.removeAllElements();
		messageColors.removeAllElements();
		
		// Only the element with id "ctb" is cleared here, not the per-channel "ctb" + n lists that
		// addMessage and switchChannel fill.
		BaseElement e = chatForm.findById("ctb");
		
		if(e != null && e instanceof Form)
			((Form)e).clear();
		
		cachedMessages = new String[120];
		unreadFlags = new boolean[] {false,false,false,false,false,false,false};
	}
	
	/**
	 * Digits 0–9 map to even codes, e.g. 3 gives 3 * 2 + 0xAF = 181; drawColoredText adds 0 or 1
	 * to that for the second frame.
	 */
	private static int toIconCode(byte idx) {
		if (idx > 9)
			return -1;
		return idx * 2 + 0xAF;
	}
	
	public static void addMessage(byte channel, long senderId, String senderName, String message, boolean outgoing)
	{
		// channel must be 0–6, or this and the later array lookups throw
		// ArrayIndexOutOfBoundsException.
		if(channelMuted[channel] == 1)
			return;

		unreadFlags[channel] = true;
		
		String originalText = message;
		// The overlay gets the tag-stripped text, while the markup row below uses the original
		// text with its emoji markers expanded.
		String plainText = stripTags(message);
		
		StringBuffer str = new StringBuffer();
		
		if (channel != 0) {
			str.append(channelTags[channel]);
			str.append(senderName);
			str.append("说：");
			str.append(plainText);//消息
		} else {
			if (outgoing) {
				str.append(channelTags[channel]);
				str.append("你对");
				
				str.append(senderName);
				str.append("说：");
				str.append(plainText);
			} else {
				str.append(channelTags[channel]);
				str.append(senderName);
				str.append("对你说：");
				str.append(plainText);
			}
		}

		// Only outgoing private messages record the target id.
		if ((channel == 0) && (outgoing)) {
			if (lastSenderId != senderId) {
				lastSenderId = senderId;
			}
		}
		
		// wrapText emits substring(last, i) on the final index, which leaves out the last
		// character, so this pad keeps the real text whole.
		str.append(' '); // space padding
		int viewWidth = GameCanvas.screenWidth - 5;
		ChatLog.wrapText(GameCanvas2.instance.font, str, viewWidth, channel);

		// Lines are appended newest-last, so dropping from index 0 keeps only the newest
		// linesLimit (or linesLimitSmall) lines, e.g. 5 lines with a limit of 3 drop the oldest 2.
		if(displayMode == 0)
		{
			int removeCount;

			if((removeCount = messages.size() - linesLimit) > 0)
				for(int i=0; i< removeCount; i++)
				{
					messages.removeElementAt(0);
					messageColors.removeElementAt(0);
				}
		}else{
			int removeCount;
			if((removeCount = messages.size() - linesLimitSmall) > 0)
				for(int i=0; i< removeCount; i++)
				{
					messages.removeElementAt(0);
					messageColors.removeElementAt(0);
				}
		}
		
		message = UiSkin.replaceAll(rowTemplate, "$name", senderName);
		// $text must be filled before $c, because the icon segments from replaceEmoji carry their
		// own $c, which then receives the channel color too.
		message = UiSkin.replaceAll(message, "$text", replaceEmoji(originalText));
		message = UiSkin.replaceAll(message, "$c", channelColors[channel]);
		message = UiSkin.replaceAll(message, "$pd", channelTags[channel]);
		message = UiSkin.replaceAll(message, "$v", Integer.toString(channel));

		// Only names of other players get an id and the "m:m" command on their link.
		if ((senderId != Station.getPlayer().id) && (senderId != -1))
		{
			message = UiSkin.replaceAll(message, "$id", Long.toString(senderId));
			message = UiSkin.replaceAll(message, "$md", "m:m");
		}

		if ((channel == 0)) {
			if (outgoing) {
				message = UiSkin.replaceAll(message, "$d", "你对");
				message = UiSkin.replaceAll(message, "$e", " ");
			} else {
				message = UiSkin.replaceAll(message, "$d", " ");
				message = UiSkin.replaceAll(message, "$e", "对你");
			}
		} else {
			message = UiSkin.replaceAll(message, "$d", " ");
			message = UiSkin.replaceAll(message, "$e", " ");
		}

		// Folding happens after the overlay was wrapped, so channel 6 lines keep their own color
		// but share cache block 5 and the visibility test.
		if(channel == 6)
			channel = 5;
		
		pushCache(message, channel);

		if(isVisibleChannel(channel))
		{
			// pushCache has just set bufferedCount to the number of older entries. Example with a
			// full block: 19 shifted, ++ gives 20, which reaches capacity, so list item 19 is
			// removed and the new row is inserted at 0, leaving 20 items.
			bufferedCount ++;
			
			BaseElement msgView = chatForm.findById("ctb" + currentChannel);
			BaseElement msgItem = BaseElement.createFrom(UiSkin.toUtfStream(message), GameCanvas2.instance,	GameCanvas2.instance);

			if ((msgView != null) && (msgView instanceof Form)) {
				if (bufferedCount >= capacity(channel)) {
					((Form) msgView).removeAt(bufferedCount - 1);
					bufferedCount--;
				}
				((Form) msgView).insert(msgItem, 0);
			}
		}

		// Stores the finished markup row of the latest private message, not the plain text.
		if(channel == 0){
			lastMessage = message;
			lastIncoming = !outgoing;
		}
	}


	/**
	 * Replaces each '#' or '＃' followed by a digit with iconTemplate, which closes the current
	 * text anchor, inserts the picture and reopens a colored anchor. Example "a#1b#2c": copy
	 * becomes "a"+P1, then "a"+P1+"b"+P2, then the tail "c" is appended. Text without markers
	 * comes back unchanged.
	 */
	private static String replaceEmoji(String message)
	{
		String copy = message;
		int idx = 0;
		int last = -1;

		for(int i=0; i<message.length(); i++)
		{
			char c = message.charAt(i);

			if (((c != '#') && (c != '＃')) || ((i + 1) >= message.length())) {
				continue;
			}
			if ((!Character.isDigit(message.charAt(i + 1)))	|| (Character.digit(message.charAt(i + 1), 10) >= 10)) {
				continue;
			}
			String picTag = UiSkin.replaceAll(iconTemplate, "$p", toIconCode((byte) Character.digit(message.charAt(i + 1), 10)) + "");
			String leftStr;
			if (idx == 0)
				leftStr = message.substring(0, i);
			else
				leftStr = copy;
			
			String rightStr = "";
			// rightStr is the plain text between the end of the previous two-character marker and
			// this one.
			if ((last > -1) && ((last + 2) < i))
			{
				rightStr = message.substring(last + 2, i);
			}
			copy = leftStr + rightStr + picTag;
			last = i;
			idx++;
		}

		// Appends whatever follows the last marker.
		if ((last > -1)
				&& ((last + 2) < message.length())) {
			copy = copy + message.substring(last + 2, message.length());
		}
		return copy;
	}

	/**
	 * Both branches give 20, and the 20 must match the block size hard-coded in the cache index
	 * arithmetic.
	 */
	private static byte capacity(int channel)
	{
		return (byte) (channel != 5 && channel != 6 ? 20 : 20);
	}
	private static boolean isVisibleChannel(int channel)
	{
		if(currentChannel == 6)
		{
			if(channel == 5 || channel == 6)
				return true;
		}
		else if(currentChannel == channel)
			return true;
		return false;
	}

	/**
	 * Clears the unread flags of both the old and the new channel, then rebuilds the new channel's
	 * list from its cache block.
	 */
	public static void switchChannel(int channel)
	{
		unreadFlags[currentChannel] = false;

		currentChannel = (byte) channel;

		unreadFlags[channel] = false;

		// The list id still uses currentChannel (6), while the cache lookup uses folded block 5.
		if(channel == 6)
			channel = 5;

		BaseElement msgView = chatForm.findById("ctb" + currentChannel);

		if ((msgView != null) && (msgView instanceof Form)) {
			((Form) msgView).clear();

			// The cache keeps the newest entry at offset 0, so inserting at index i rebuilds the
			// list newest-first, as addMessage does when it inserts at 0.
			for(int i=0; i< capacity(channel); i++)
			{
				if(cachedMessages[channel * 20 + i] != null)
				{
					BaseElement msgItem = BaseElement.createFrom(UiSkin.toUtfStream(cachedMessages[channel * 20 + i]), GameCanvas2.instance,	GameCanvas2.instance);
					((Form) msgView).insert(msgItem, i);
				}
			}
		}
	}
	/**
	 * Shifts a channel's block down one slot, dropping the entry at offset 19, and writes the new
	 * row at offset 0. Example: entries at 0–2 are copied to 1–3, bufferedCount becomes 3, and the
	 * block then holds 4 rows.
	 */
	private static void pushCache(String message, int channel)
	{
		bufferedCount = 0;
		for (int i = capacity(channel) - 1; i > 0; i--) {
			if (cachedMessages[(channel * 20) + i - 1] != null) {
				cachedMessages[(channel * 20) + i] = cachedMessages[(channel * 20) + i - 1];
				bufferedCount++;
			}

		}
		cachedMessages[(channel * 20)] = message;
	}
	
	/**
	 * Only the opcode in the switch is decoded; other opcodes read nothing.
	 */
	public static void handlePacket(int opcode, byte[] data) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		switch(opcode)
		{
			case 301993984: // 收到聊天消息
				// The channel byte goes straight to addMessage, where it indexes arrays of length
				// 7.
				byte msgType = dis.readByte();
				long senderId = dis.readLong();
				String senderName = dis.readUTF();
				String message = dis.readUTF();
				addMessage(msgType, senderId, senderName, message, false);
				break;
		}

		dis.close();
		bais.close();
	}

	/**
	 * Encodes the outgoing payload for the given opcode from fields of GameCanvas2.instance; an
	 * opcode that isn't handled yields an empty array.
	 */
	public static byte[] buildPacket(int opcode) throws IOException
	{
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		switch(opcode)
		{
			case 301989888:
				dos.writeByte(GameCanvas2.instance.chatChannel);
				dos.writeUTF(GameCanvas2.instance.chatText);
				break;
			case 301989889:
				dos.writeLong(GameCanvas2.instance.chatSenderId);
				dos.writeUTF(GameCanvas2.instance.chatText);
				break;
			// Writes seven bytes: settings[4] to settings[8], a zero byte, then settings[9].
			case 301989890:
				for(int i=4; i<9; i++)
				{
					dos.writeByte(GameCanvas2.instance.settings[i]);
				}
				dos.writeByte(0);
				dos.writeByte(GameCanvas2.instance.settings[9]);
				break;
		}

		data = baos.toByteArray();
		dos.close();
		baos.close();
		return data;
	}

	////////Chat Renderer
	public static void paint(Graphics g, byte displayMode)
	{
		// Display modes other than 0 and 1 draw nothing.
		switch(displayMode)
		{
			case 0:
				paintMessages(g, linesLimit);
				break;
			case 1:
				paintMessages(g, linesLimitSmall);
				break;
		}
	}
	public static final void update()
	{
		// In fade mode the oldest line expires after 160 ticks if it has channel 5's color and
		// after 100 otherwise; the counter is reset so the next line gets its full time.
		if (displayMode == 1) {
			if (messages.size() > 0) {
				tickCounter++;
				int ticksPerLine;
				if (channelColors[0x5].equals(messageColors.elementAt(0).toString()))
					ticksPerLine = 160;
				else
					ticksPerLine = 100;
				if ((tickCounter % ticksPerLine) == 0) {
					messages.removeElementAt(0);
					messageColors.removeElementAt(0);
					tickCounter = 0;
				}
			}
		}

		// Maps channel i to a label slot: 0→1, 1→2, 2→4, 3→3, 4→5, 5→0. Channel 6 has no case, so
		// it also writes slot 0, and because it runs last its value decides that slot.
		for (int i = 0; i < 7; i++) {
			int idx = 0;
			switch (i) {
				case 0:
					idx = 1;
					break;
				case 1:
					idx = 2;
					break;
				case 3:
					idx = 3;
					break;
				case 4:
					idx = 5;
					break;
				case 2:
					idx = 4;
					break;
				case 5:
					idx = 0;
			}
			// True when the channel has unread messages and isn't the channel being viewed.
			chatForm.labelHidden[idx] = ((ChatLog.unreadFlags[i] == true) && (i != ChatLog.currentChannel));
		}
	}

	public static void paintMessages(Graphics g, byte lines)
	{
		if(lines == 0) 
			return;

		// Each row takes charHeight + 2 pixels. For example, lineHeight 12 gives rows of 16, three
		// lines give clipHeight 48, and a 320-pixel screen puts messagesTop at 320 - 48 - 25 =
		// 247.
		int charHeight = GameCanvas2.lineHeight+2;
		int x = 0;
		int clipWidth = GameCanvas.screenWidth;
		int clipHeight = (charHeight + 2) * lines;
		int messagesTop = GameCanvas.screenHeight - clipHeight - 20 - 5;

		animFrame++;

		int size = messages.size();
		
		// This branch tests the displayMode field, not paint's argument; fade mode draws text
		// alone, with no clip or background.
		if(displayMode == 1)
		{
			for(int i=0; i<size; i++)
			{
				drawColoredText(g, (String)messages.elementAt(i), x + 4 , messagesTop + (charHeight + 2) * i + 1, Graphics.TOP | Graphics.LEFT, Integer.parseInt((String)messageColors.elementAt(i), 16));
			}
		}else{
			g.setClip(x, messagesTop - 2, clipWidth, clipHeight + 2);

			g.setColor(BaseElement.palette[BaseElement.theme][5]);
			// The background always spans linesLimit rows, whatever line count was passed in.
			g.fillRect(x, GameCanvas.screenHeight - (charHeight + 2) * linesLimit - 20 - 5, clipWidth, (charHeight + 2) * linesLimit);

			g.setColor(BaseElement.palette[BaseElement.theme][8]);
			g.drawLine(x, messagesTop - 3, x + clipWidth, messagesTop - 3);
			g.drawLine(x, messagesTop - 1, x + clipWidth, messagesTop - 1);
			g.setColor(BaseElement.palette[BaseElement.theme][9]);
			g.drawLine(x, messagesTop - 2, x + clipWidth, messagesTop - 2);

			g.setColor(0x9C9995);
			for (int i = 0; i < linesLimit; i++) {
				int ly = GameCanvas.screenHeight - 20 - 5 - (charHeight + 2) * i - 1;
				g.drawLine(x, ly, x + clipWidth, ly);
			}

			for (int i = 0; i < size; i++) {
				drawColoredText(g, (String) messages.elementAt(i), x + 4,
						messagesTop + (charHeight + 2) * i + 1, Graphics.TOP | Graphics.LEFT, Integer.parseInt((String) messageColors.elementAt(i), 16));
			}
		}
	}
	
	/**
	 * Trims the overlay to the new mode's line limit before switching, so paintMessages never has
	 * more lines than the mode shows; asking for the current mode does nothing.
	 */
	public static void setDisplayMode(byte mode)
	{
		if(mode == displayMode)
			return;
		
		if(mode == 0)
		{
			if(messages.size() > linesLimit)
			{
				byte removeCount = (byte) (messages.size() - linesLimit);
				for(int i=0; i<removeCount; i++)
				{
					messages.removeElementAt(0);
					messageColors.removeElementAt(0);
				}
			}
		}else{
			if(messages.size() > linesLimitSmall)
			{
				byte removeCount = (byte) (messages.size() - linesLimitSmall);
				for(int i=0; i<removeCount; i++)
				{
					messages.removeElementAt(0);
					messageColors.removeElementAt(0);
				}
			}
		}

		displayMode = mode;
	}

	/**
	 * Reads the markers made by stripTags: bar characters become 13-pixel icons, "<RRGGBB" sets a
	 * hex color and ">" restores defaultColor. Every other character is drawn and advances by its
	 * font width. Null or empty text draws nothing.
	 */
	private static void drawColoredText(Graphics graphics, String text, int x, int y, int align, int defaultColor) {
		int charOffset = 0;
		if ((text == null) || (text.length() == 0))
			return; 
		graphics.setColor(defaultColor);
		byte idx;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((idx = (byte) ChatLog.indexOfBarChar(c)) >= 0) {
				// The index is the digit d from "#d", so the icon is toIconCode(d) plus 0 or 1 for
				// the animation frame.
				GameCanvas2.resources.drawIcon(graphics,
						toIconCode(idx) + (animFrame / 3 % 2), x + charOffset, y, 0);
				charOffset += 13;
			} else if (c == '<') {
				// Expects exactly six hex digits after '<' and skips them.
				graphics.setColor(Integer.parseInt(text.substring(i + 1, i + 7), 16));
				i += 6;
			} else if (c == '>') {
				graphics.setColor(defaultColor);
			} else {
				if (ChatLog.displayMode == 1) {
					// In fade mode there is no background, so characters are drawn outlined.
					GameResources.drawOutlinedChar(graphics, c, x + charOffset, y, 0, graphics.getColor(), align);
				} else {
					graphics.drawChar(c, x + charOffset, y, align);
				}
				charOffset += GameCanvas2.instance.font.charWidth(c);
			}
		}
	}
	
	private static int indexOfBarChar(char c) {
		for (int i = 0; i < barChars.length; i++) {
			if (c == barChars[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 将#0-#9替换为符号字符, 并把颜色属性转换为显示用的颜色标记
	 */
	private static String stripTags(String text)
	{
		// Seeding with charAt(0) and deleting it at i == 0 starts out empty, but an empty text
		// throws at charAt(0). Example: "<a c='FF0000'>hi</a>" becomes " <FF0000hi ", keeping only
		// the color as a drawColoredText marker.
		StringBuffer out = new StringBuffer();
		out.append(text.charAt(0));
		for(int i=0; i< text.length(); i++)
		{
			if(i == 0)
				out.deleteCharAt(0);
			char cur = text.charAt(i);
			char next = ' ';
			if(i < text.length() - 1)
				next = text.charAt(i + 1);

			if ((cur == '#') || (cur == '＃')) {
				if ((Character.isDigit(next)) && (Character.digit(next, 10) < 10)
						&& (Character.digit(next, 10) > -1)) {
					i++;
					out.append(barChars[Character.digit(next, 10)]);
					continue;
				}
			}

			if(cur == '<')
			{
				// An unclosed '<' drops the rest of the text as a tag.
				if(text.indexOf('>', i) < 0)
					break;
				char c = text.charAt(i);
				while(c != '>')
				{
					// c holds the character before i, so this matches " c=" inside a tag; the six
					// characters after the quote are copied as the color, and a $ value gives '>'
					// (default color) instead.
					if(c == ' ' && text.charAt(i) == 'c' && text.charAt(i+1) == '=')
					{
						if(text.charAt(i+3) != '$')
						{
							out.append(' ');
							out.append('<');
							out.append(text.substring(i+3, i+9));
						}else
							out.append('>');
					}
					c = text.charAt(i++);
				}
				// The loop leaves i one past '>', and the for loop's own i++ would skip a further
				// character.
				i--;
			}else
			{
				out.append(cur);
				// On the last character next is still ' ', so text ending in a normal character
				// gets a trailing space.
				if (i == text.length() - 1)
					out.append(next);
			}
		}
		
		return out.toString();
	}
	
	/**
	 * 按宽度把文本拆分成多行加入消息列表
	 */
	private static void wrapText(Font f, StringBuffer sb, int maxWidth, int channel)
	{
		// Splits sb into lines no wider than maxWidth pixels and appends each line with the
		// channel's color. Color markers are not drawn, so their width is added to pixelMax and
		// not counted against the line.
		int last = 0;
		int pixelMax = maxWidth;
		String colorCode = null;
		boolean inColor = false;
		for(int i=0; i<sb.length(); i++)
		{
			char c;
			if((c = sb.charAt(i)) == '<')
			{
				colorCode  = sb.toString().substring(i, i+7);
				pixelMax += f.stringWidth(colorCode);
				i += 7;
				inColor = true;
			}

			if(c == '>')
			{
				pixelMax += f.stringWidth(">");
				i ++;
				inColor = false;
			}
			// '`' 强制换行
			if((f.stringWidth(sb.toString().substring(last, i + 1)) >= pixelMax) || i == sb.length()-1 || c == '`')
			{
				String toAdd;
				// The emitted line excludes character i, which starts the next line; a line of one
				// space is dropped.
				if(!(toAdd = sb.toString().substring(last, i)).equals(" ")){
					messages.addElement(sb.toString().substring(last, i));
					messageColors.addElement(channelColors[channel]);
				}
				pixelMax = maxWidth;
				// A line broken inside a color run repeats the marker at the start of the next
				// line, so drawColoredText keeps the color there.
				if(inColor)
					sb.insert(i, " " + colorCode);
				
				// last skips the '`' itself, or the space inserted before the repeated marker.
				if(c == '`' || inColor)
					last = i + 1;
				else
					last = i;
			}
		}
	}

	/** 世界频道发言冷却帧数, 超过250才能再发言*/
	public static int worldChatCooldown = 250;
	/** 其他频道发言冷却帧数, 超过30才能再发言*/
	public static int chatCooldown = 30;
	/** 设置中的聊天显示行数, 进入地图时使用*/
	public static byte defaultLines = 1;
}
