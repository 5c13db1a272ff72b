/*
 * Holds the game's static resource tables and shared helpers: a UI skin that maps frame ids to
 * sprite frames loaded from /uiId1.dat and numbered PNGs, plus readers for length-prefixed binary
 * resources, record-store persistence, string splitting, outlined text and tile drawing. loadPack
 * must run before drawFrame, frameWidth or frameHeight, since those index uiData and sprites2,
 * which it fills; ids that reach 5000 after adding 195 are handed to Role instead. Most readers
 * parse big-endian int counts followed by shorts or bytes, and on IOException they print the trace
 * and return whatever they had built. Text templates registered with registerTextTemplate keep
 * segments and key/value slots in GameCanvas2's shared hashtables, which readTextEntries and
 * updateTextEntries fill and formatText reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The instance methods implement UiSkin drawing and measuring by routing each id either to
 * sprites2 through uiData or to Role.
 */
public final class GameResources extends UiSkin {
    /**
     * Two bytes per UI frame id, loaded once by loadPack after a leading sprite count; null until
     * then.
     */
    private static byte[] uiData;

    public static short[] slotOrder = {0,55,2,3,1,58};
    public static short[] slotOrderAlt = {59,60,3,1,0};
    public static short[] slotOrderExtra = {0,53,58,57,56,55,1,2,3,59};
    public final static short[] skillTypeIds = {34,35,36};
    

    /**
     * Size of sprites2; the first int of /uiId1.dat overwrites this default of 13 when loadPack
     * first runs.
     */
    public static int spriteCount2 = 13;
    /**
     * Indexed by the even bytes of uiData; an entry whose PNG failed to load stays null.
     */
    public static Sprite[] sprites2;
    
    public final static String[][] menuLabels = {
    	{"水晶紫", "玫瑰金", "晴空蓝", "金属灰", "自定义"},
		{"全部显示", "不显昵称", "不显宠物", "不显角色", "屏蔽所有", "关闭小地图", "开启小地图"},
		{"关闭", "20%", "50%", "80%"},
		{"消息栏", "全屏显示"},
		{"开", "关"},
		{"0行", "1行", "2行", "3行", "4行"},
		{"全部显示", "只显示阵营标识"},
	};
    
    /**
     * Each row holds a colon-joined code whose last two fields are repeated in elements 1 and 2,
     * followed by a description in element 3.
     */
    public final static String[][] skillEntries = {
    	{"2:50:136:采集","136","采集","快速开始采集"},
    	{"2:51:137:融合","137","融合","快速融合"},
    	{"2:52:138:背包","138","背包","快速进入背包"},
    	{"2:53:139:人物","139","人物","快速进入人物"},
    	{"2:54:140:组队","140","组队","快速组队"},
    	{"2:55:141:好友","141","好友","快速好友"},
    	{"2:56:142:任务","142","任务","快速进入任务"},
    	{"2:57:143:坐骑","143","坐骑","快速进入坐骑"},
    	{"2:58:144:画面","144","画面","快速切换画质"},
    	{"2:59:145:攻击键","145","攻击键","中间确认键的功能"},
    	{"2:60:146:红瓶","146","红瓶","快速吃药"},
    	{"2:61:147:蓝瓶","147","蓝瓶","快速吃魔"},
    	{"2:62:148:紫瓶","148","紫瓶","快速吃药魔"},
    	{"2:63:149:地图","149","地图","世界地图"},
    	{"2:64:150:自动寻径","150","自动寻径","自动寻找目标"},
    	
    	// 上下左右
    	{"2:65:28:方向上","28","方向上","向上移动"},
    	{"2:66:10:方向下","10","方向下","向下移动"},
    	{"2:67:7:方向左","7","方向左","向左移动"},
    	{"2:68:29:方向右","29","方向右","向右移动"},
    	
    	{"2:69:68:选中自己","68","选中自己","目标转移到自己身上"},
    	{"2:70:63:看信","63","看信","快速查看信件"},
    	{"2:71:62:切换人物","62","切换人物","切换选择的人物"},
        {"2:72:66:队友切换","66","队友切换","切换队友焦点"},
        {"2:73:65:战车","65","战车","快速进入战车"},
        
        {"2:74:132:宠物","132","宠物","宠物快速出战和休息"},
        {"2:75:129:宠物锁定","129","宠物锁定","宠物锁定攻击"},
        {"2:76:130:举报外挂","130","举报外挂","举报使用外挂的用户"},
        {"2:77:133:宠物合体","133","宠物合体","宠物与角色合体"},
        {"2:78:131:宠物解体","131","宠物解体","宠物与角色解体"},
        
	};
    
    /**
     * Three rows of nine codes in the same colon-joined form as column 0 of skillEntries; unfilled
     * slots carry -1 in every field.
     */
    public final static String[][] presetCodes = {
    	// 常用一
    	{"2:56:142:任务", "2:65:28:方向上", "2:52:138:背包", "2:67:7:方向左", "2:59:145:攻击键", "2:68:29:方向右", "2:64:150:自动寻径", "2:66:10:方向下", "2:58:144:画面"},
    	// 常用二
    	{"2:63:149:地图", "2:50:136:采集", "2:62:148:紫瓶", "2:76:130:举报外挂", "2:77:133:宠物合体", "2:78:131:宠物解体", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"},
    	// 常用三
    	{"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"},
    };
    
    public final static short[] iconIds = {37, 38, 39, 40, 41,
    	                                   42, 43, 44, 45, 46, 47, 48, 49, 50, 51
    };
    
    /**
     * Read by index through getString and getStrings, so inserting an entry shifts every later
     * index, including those in the trailing index comments.
     */
    public static String[] strings = {
    	"登录游戏",                         //0
    	"游戏帮助",                         //1
    	"游戏关于", 
    	"退出游戏",
    	"请稍候......",                
    	"玩家金钱：",                     //5
    	"物品名称:",
    	"菜单",
    	"私聊频道",
    	"队伍频道",
    	"家族频道",                     //10
    	"工会频道",
    	"场景频道",
    	"系统频道",
    	"世界频道",
    	"昵称：",                          //15
    	"等级：",
    	"地图：",
    	"" ,
        "职业：",
        "性别：",                       //20
        " 余点:",
        "操作成功！",
        "联网失败，请重新尝试",
        "用户名或密码错误！",
        "该用户已存在！",
	    "用户名或密码长度应在6－16位之间",
	    "用户名或密码不合法",
	    "密码错误！",
	    "客户端ip错误！",
	    "该帐号已被封！",
	    "用户码验证失败！",
	    "计费平台连接失败！",
	    "服务器连接失败",
	    "被动",                          //34
	    "主动",
	    
	    "魔法打击",
	    "按数字键“0”可以快速切换技能栏",
	    "按*键可以进入聊天界面",
	    "按#键切换选择人物",
	    
	    "当选择好升级的技能后，选择“保存点数”才能确认升级完毕",
	    "NPC名字上的黄叹号表示此NPC有你可以接的任务",
	    "NPC名字上的灰叹号表示你的等级不够接此任务",
	    "NPC名字上的黄问号表示你可以向此NPC回复任务",
	    "NPC名字上的灰问号表示你还没有完成此NPC给你的任务",
	    
	    "杀死怪物可能会获得相应的声望，用声望可以换得一些物品",	    
	    "周围玩家比较多影响到你的视线的话，可以在设置中屏蔽掉其他玩家",    //46
	    "右键菜单中的服务选项有特殊道具选项，里面可以随时购买增值道具",
	    "当您的角色升级以后，可以在右键-技能中分配获得的技能点数",
	    "当你无法找到地图中npc的位置时，可以使用自动寻路功能自动走到npc面前",
	    "同一地图下使用自动寻径最佳，不同地图间使用传送功能更好",    
	    "杀怪不是唯一升级途径，多做任务也可快速提高修为",        
	    
	    "帐号注册",
	    "游客",
	    "充值",
	    "更多游戏",
	    "设置",
	    "绑定",	// 57
	    "点数专区",
	    "快速进入",
	    "制作团队",
    };
    
    /**
     * Shared generator behind randomInt.
     */
    public static Random random = new Random();

    /**
     * Reads the frame table only on the first call, but always calls readPak and rebuilds sprites2
     * from 0.png up to (spriteCount2-1).png, with per-index constructor arguments chosen by
     * jadMode. A sprite whose construction throws is printed and left null, so drawFrame on a
     * frame mapped to it fails later.
     */
    public static void loadPack(String name){
        //初始化皮肤组/节点分类
    	if (uiData==null){
    	    // File layout: int sprite count, int byte length, then that many bytes. An IOException
    	    // leaves uiData null if the length was never read, so the next call tries again, or
    	    // partly filled otherwise.
    	    InputStream is="".getClass().getResourceAsStream("/uiId1.dat");
    	    DataInputStream dis=new DataInputStream(is);
            try{
            	spriteCount2 = dis.readInt();
                uiData=new byte[dis.readInt()];
                for(int i=0;i<uiData.length;i++){uiData[i]=dis.readByte();}
                is.close();
                dis.close();
            }catch(IOException er){er.printStackTrace();}
    	}
    	readPak(name);
    	// Both branches give indexes 0, 2, 3 and 4 the same arguments; here 5 uses 5,6, 6 and 7
    	// use 10,12, 10 uses 40,27 and 12 uses 10,18, whereas mode 0 gives 5 the values 8,10 and 6
    	// the values 40,27.
    	if(GameCanvas2.jadMode!=0){
    	    sprites2=new Sprite[spriteCount2];
    	    for(int i=0,l=sprites2.length;i<l;i++){
                try{
                    if(i == 2 || i==6 || i ==7 ) {
                    	sprites2[i] = new Sprite(i+".png",10,12);
                    }else if(i == 3) {  	
                    	sprites2[i] = new Sprite(i+".png",9,8);
                    }else if(i == 4) {
                    	sprites2[i] = new Sprite(i+".png",5,7);
                    }else if(i == 5) {
                    	sprites2[i] = new Sprite(i+".png",5,6);
                    }else if(i == 10) {
                    	sprites2[i] = new Sprite(i+".png",40,27);
                    }else if(i == 0) {
                    	sprites2[i] = new Sprite(i+".png",16,16);
                    }else if(i == 12){
                    	sprites2[i] = new Sprite(i+".png",10,18);
                    }
                    else {
                    	sprites2[i]=new Sprite(i+".png");
                    }
                }catch(Exception er){er.printStackTrace();}
    	    }
    	}else{
    	    sprites2=new Sprite[spriteCount2];
    	    for(int i=0,l=sprites2.length;i<l;i++){
                try{
                    if(i==0){
                        sprites2[i]=new Sprite(i+".png",16,16);
                    }else if(i==2){
                        sprites2[i]=new Sprite(i+".png",10,12);
                    }else if(i==3){
                        sprites2[i]=new Sprite(i+".png",9,8);
                    }else if(i==4){
                        sprites2[i]=new Sprite(i+".png",5,7);
                     }else if(i==5){
                        sprites2[i]=new Sprite(i+".png",8,10);
                     }else if(i==6){
                         sprites2[i]=new Sprite(i+".png",40,27);}
                 else{ sprites2[i]=new Sprite(i+".png");
                    }}catch(Exception er){er.printStackTrace();}
                }
    	}
    }


    public final void drawFrame(Graphics g,int id,int x,int y,int tr){
        id+=195;
        // Ids from 4805 up reach 5000 here and draw a role icon numbered id-4805, e.g. 4810 draws
        // role icon 5; lower ids are restored and go through uiData.
        if(id>=5000){Role.drawRoleIcon(g,id-5000, x, y);return;}
        id-=195;
        // uiData[2*id] picks the sprite and uiData[2*id+1] its frame, so id 3 reads bytes 6 and
        // 7.
        sprites2[uiData[id<<1]].draw(g, x, y,uiData[(id<<1)+1], tr);
    }

    /**
     * Uses the same 4805 split as drawFrame: lower ids return the width field of the sprite uiData
     * assigns them, higher ids measure a Role motion frame.
     */
    public final int frameWidth(int id){
        	id+=195;
            int roleCode;
            int spriteId;
            if (id>=5000) {
            	// id is at least 5000 here, and below 10000 id%5000 equals the id-5000 used by
            	// frameHeight.
            	roleCode=id%5000;
               // Role codes of 1000 and above all measure one motion entry, picked by
               // Role.sortTable[0][1] with Role.npcData[0]; below that, Dialogue.getSpriteId maps
               // the code to a sprite id and element 1 of that sprite's sortList row picks the
               // motion entry.
               if(roleCode>=1000){
                return Role.getFrameWidth((Role.motionData[Role.sortTable[0][1]][0]), Role.npcData[0]);
                }
              spriteId=Dialogue.getSpriteId((short)roleCode);
              return Role.getSpriteWidth(((short[])Role.getMotionVector((short)spriteId)
                       .elementAt(((short[])Role.sortList.elementAt(spriteId))[1]))[0], (short)spriteId);
             }
            id-=195;
            return sprites2[uiData[id<<1]].width;
        
    }

    /**
     * Same routing as frameWidth, returning heights.
     */
    public final int frameHeight(int id){
    	id+=195;
        int roleCode;
        int spriteId;
        if (id>=5000) {
        	roleCode=id-5000;
           if(roleCode>=1000){
            return Role.getFrameHeight(Role.motionData[Role.sortTable[0][1]][0], Role.npcData[0]);
            }
          spriteId=Dialogue.getSpriteId((short)roleCode);
          return Role.getSpriteHeight(((short[])Role.getMotionVector((short)spriteId)
                   .elementAt(((short[])Role.sortList.elementAt(spriteId))[1]))[0], (short)spriteId);
        }
        id-=195;
        return sprites2[uiData[id<<1]].height;
    }

    /**
     * The last element of pack picks the renderer: 0 calls drawFigureAt with width and height, any
     * other value calls drawPortraitAt at (x,y) with no size.
     */
    public final void drawPacked(Graphics g,short[] pack,int x,int y,int width,int height,int param){
    	if(pack[pack.length-1] == 0){
    		Role.drawFigureAt(g, pack, x, y,width, height);
    	}else{
    		Role.drawPortraitAt(g, pack, x, y);
    	}
    }
    /**
     * Checks the same last-element flag as drawPacked, so the measured size matches what is drawn.
     */
    public final int measureWidth(short[] pack){
    	if(pack[pack.length-1] == 0){
    		return Role.getWidth(pack);
    	}
        return Role.getHeadWidth(pack);
    }
    /**
     * Height counterpart of measureWidth, with the same flag.
     */
    public final int measureHeight(short[] pack){
    	if(pack[pack.length-1] == 0){
    		return Role.getHeight(pack);
    	}
        return Role.getHeadHeight(pack);
    }

    

    /**
     * Returns null when the image cannot be read, so callers must check before drawing.
     */
    public static Image loadResourceImage(String filename){
        Image image=null;
        try { image=Image.createImage(filename);} catch (IOException e)
        {e.printStackTrace();}
        return image;
    }

    public final static String getString(int index){
        return strings[index];
    }

    /**
     * Maps each short to a strings index, e.g. {0,3} gives the first and fourth entries; null in
     * gives null out, and an index outside strings throws.
     */
    public final static String[] getStrings(short[] seg){
        if(seg==null){return null;}

        String[] strs=new String[seg.length];
        for(int i=0;i<seg.length;i++){strs[i]=strings[seg[i]];}
        return strs;
    }

    /**
     * 读取游戏的文本资源
     * */
    public static String readTextResource(String path){
        StringBuffer sb=new StringBuffer();
        InputStream is="".getClass().getResourceAsStream(path);
        int ic=0;
        try{
            // The first four bytes are skipped as a header, then characters come from readUtfChar
            // until it returns -1. Any exception, a missing resource included, is swallowed and
            // the text read so far is returned, so a failed load yields an empty or truncated
            // string.
            for(int ix=0; ix<4;ix++){is.read();}
            while((ic=readUtfChar(is))!=-1){sb.append((char)ic);}
            is.close();
        }catch(Exception ea){}
    	return sb.toString();
    }
    
    /***
     * 按照delimiter分割字符串数据
     * */
    public static String[] splitString(String source, char delimiter){
        // Consumes source one char at a time; a delimiter ends the current piece even when it is
        // empty, and the final piece is added only when non-empty. So "a,,b" gives a, empty, b;
        // ",a" gives empty, a; "a," gives just a; "" gives an empty array.
        if(source==null){return null;}
        StringBuffer sb=new StringBuffer(source);
        StringBuffer cur=new StringBuffer();
        Vector vs=new Vector();
        while(sb.length()>0){
            char c=sb.charAt(0);
            sb.deleteCharAt(0);
            if(c!=delimiter){
                cur.append(c);
                if(sb.length()==0){vs.addElement(cur.toString());}
            }else{
                vs.addElement(cur.toString());
                cur=new StringBuffer();
            }
        }
        String[] strs=new String[vs.size()];
        for(int i=0;i<vs.size();i++){strs[i]=(String)vs.elementAt(i);}

        return strs;
    }
    
    /***
     * 按照delimiter合并字符串数组为字符串
     * */
    public static String joinString(String[] parts, char delimiter){
        // Places the delimiter only between elements, so {"a","","b"} becomes "a,,b"; a null
        // element is appended as the text null, and an empty array gives an empty string.
        if(parts==null){return null;}
        StringBuffer sb=new StringBuffer();
        for(int ix=0;ix<parts.length;ix++){
            sb.append(parts[ix]);if(ix!=parts.length-1){sb.append(delimiter);}
        }
    	return sb.toString();
    }
    
    /***
     * 按照delimiter分割字符串数据并去掉两端的空格
     * */
    public static String[] splitTrimmed(String source, char delimiter){
        // The inner loop advances ic itself and stops after appending a delimiter or the last
        // char, so each piece ends with its delimiter and the outer ic++ steps past it. For "a,
        // b,c" with ',' the pieces are "a,", " b,", "c", which become a, b, c once the delimiter
        // becomes a space and is trimmed. A trailing delimiter adds no empty piece; a null source
        // throws.
        int len=source.length();Vector vs=new Vector();
        for(int ic=0;ic<len;ic++){
            String cur="";
            for(int ix=0;ix<len;ix++){
                cur=cur+source.charAt(ic);
                if(ic==len-1){vs.addElement(cur);break;}
                if(source.charAt(ic)==delimiter){vs.addElement(cur);break;}
                ic++;                
            }
        }
        String[] parts=new String[vs.size()];
        for(int ix=0;ix<parts.length;ix++){
            parts[ix]=((String)vs.elementAt(ix)).replace(delimiter, ' ').trim();
        }
    	return parts;
    }
    
    /**
     * 读写游戏存档
     * 
     * @param read;        true:读取存档;false:覆盖存档
     * @param data;        存档数据
     * @param recordName;  存档名称
     * */
    private static byte[] accessRecord(boolean read,byte[] data,String recordName) {
		RecordStore rs=null;byte[] result=null;
		// A write with null data returns at once without touching storage.
		if(data==null&&!read){return null;}
		try{
			// Writes delete the whole store first, so the reopened store is empty and the data is
			// added as record 1; a missing store is ignored, but any other delete failure jumps to
			// the outer catch and nothing is written.
			if(!read){try{RecordStore.deleteRecordStore(recordName);}catch(RecordStoreNotFoundException e){}}
			rs = RecordStore.openRecordStore(recordName,true);
			// Only record id 1 is ever read or replaced. Opening with create set means a read of a
			// nonexistent store creates it empty and returns null.
			if (rs.getNumRecords()==0){
			    if(!read){rs.addRecord(data, 0, data.length);}
			}
			else{
			    if(read){result=rs.getRecord(1);}else{rs.setRecord(1, data, 0, data.length);}
			}
			rs.closeRecordStore();
		}catch(Exception e){}
		return result;
	}
    
    /***
     * 向内存卡写入游戏数据
     * 
     * @param recordName;  存档名称
     * */
    public static void saveRecord(byte[] outBytes, String recordName){
    	// Replaces the store's whole contents with outBytes; null outBytes writes nothing.
    	accessRecord(false, outBytes, recordName);
    }
    
    /***
     * 存储游戏设置等字符串数据
     * 
     * @param values:游戏字符串数据
     * @param recordName:将要写入游戏的文件名
     * */
    public static void saveStrings(String[] values, String recordName){
        if(values==null){return;}
        byte[] bytes=null;
        // Each value gets writeUTF's two-byte length prefix, which loadStrings reads back in the
        // same order. A value whose encoding exceeds 65535 bytes raises an IOException that leaves
        // bytes null, so nothing is saved; a null element throws NullPointerException out of this
        // method.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try{
            for(int i = 0; i < values.length; i++){
                dos.writeUTF(values[i]);
            }
            bytes = baos.toByteArray();
            baos.close();
            dos.close();
        }catch (IOException e){e.printStackTrace();}
        accessRecord(false, bytes, recordName);
        System.out.println("存储了："+recordName);
    }
    
    /***
     * 删除内存卡中的游戏数据
     * 
     * @param file:将要删除的游戏数据的文件名(recordStore)
     * */
    public static void deleteRecord(String file){
        // A missing store or one still open is only printed, so callers cannot tell whether
        // deletion happened.
        try {
            RecordStore.deleteRecordStore(file);
        } catch (RecordStoreNotFoundException e) {
          e.printStackTrace();
        } catch (RecordStoreException e) {
          e.printStackTrace();
        }catch(Exception er){er.printStackTrace();}
    }

    /***
     * 读取内存卡中的游戏数据
     * 
     * @param file:将要读取的游戏数据的文件名(recordStore)
     * */
    public static byte[] loadRecord(String file){
        // Returns record 1, or null when the store is absent or empty; reading creates an empty
        // store of that name if none existed.
        return accessRecord(true, null,file);
    }

    /***
     * 读取存档数据
     * 
     * @param recordName;  存档名称
     * @param dataCount:将要从存档读取的数据量
     * */
    public static String[] loadStrings(String recordName, int dataCount){
        // Reads dataCount strings in saveStrings order. If the record holds fewer, readUTF hits
        // the end and the remaining slots stay null: two stored strings read with dataCount 3 give
        // {s0, s1, null}. A missing or empty store returns null.
        String[] strss=new String[dataCount];
        byte[] bytes = accessRecord(true, null,recordName);
        if(bytes==null){return null;}
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        try{
            for(int i = 0; i < strss.length; i++){
                strss[i] = dis.readUTF();
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        return strss;
    }
    
	 /**
	  * 文字描边效果
	  **/
	public static void drawOutlinedString(Graphics g, String str, int x, int y, int c1, int c0, int flag){
		if(str==null||"".equals(str)){
			return;
		}
		// The c1 copies one pixel right and one pixel down sit under the c0 text, edging only its
		// right and bottom; the graphics colour is left at c0. Null or empty text draws nothing.
		g.setColor(c1);
		g.drawString(str, x+1, y, flag);
		g.drawString(str, x, y+1, flag);
		g.setColor(c0);
		g.drawString(str, x, y, flag);
	}

    /**
	 * 字符描边效果
	 **/
	public static void drawOutlinedChar(Graphics g, char c, int x, int y, int c1, int c0, int flag){
		// Same offsets and colour order as drawOutlinedString, for one char.
		g.setColor(c1);
		g.drawChar(c, x+1, y, flag);
		g.drawChar(c, x, y+1, flag);
		g.setColor(c0);
		g.drawChar(c, x, y, flag);
	}

    public static short[] parseCodes(String string) {
		final byte[][] firstCodeTable = {{0,7,8,4,5,15},{1,2,3,11,9,14}};
		final byte[][] ranges = {{0,2},{3,5},{6,8},{9,11},{12,14},{15,17},{18,20},{22,22},{24,26},{27,40}};
		short[] codes=null;
		// Input must be a whole number of three-char decimal fields, or null is returned. Each
		// field becomes one short and a trailing 1 is appended, so "007012" gives {7, 12, 1}
		// before remapping and "" gives {1}; a non-numeric field throws NumberFormatException.
		if(string==null ||string.length() % 3 !=0){
			 return null;
		 }
		codes=new short[string.length()/3+1]; 
		for(int i=0,l=codes.length;i<l;i++){
         	if(i==l-1){ codes[i]=1;}
         	else{
            codes[i]=Short.parseShort(string.substring(i*3, i*3+3), 10);
         	}
        	
            // In jadMode 0 the first code collapses to 0 or 1 through firstCodeTable (7 becomes 0,
            // 9 becomes 1), the second to the index of the range holding it (12 lies in {12,14},
            // so 4), and each later code except the trailing 1 becomes 0, so "007012" yields {0,
            // 4, 1}. A value found in no entry or range, such as 21, stays as it is.
            if(GameCanvas2.jadMode==0){
            	switch(i) {
				case 0:
					for(int j=0;j<firstCodeTable[0].length;j++){
						if(firstCodeTable[0][j]==codes[i]) {
			            	codes[i]=0; break;
			            }
						else if(firstCodeTable[1][j]==codes[i]) {
			            	codes[i]=1; break;
			            } 
					}
				break;
				case 1:
					for(short ks=0;ks<ranges.length;ks++){
						if(codes[i]>=ranges[ks][0]&&codes[i]<=ranges[ks][1]){
							codes[i]=ks; break;
						}
					}
				break;
				default:
					if(i==codes.length-1) continue;
					codes[i]=0;
				break;
				}
            }else if(GameCanvas2.jadMode==1){
            	switch(i) {
				case 4:
					codes[i]=0;
				break;
				default:
				break;
            	}
            }
            
         }
    	return codes;
    }

    public static int randomInt(int i){
     // Shifting left then unsigned right clears the sign bit, e.g. nextInt -5 becomes 2147483643,
     // so the result lies in 0..i-1 for positive i. An i of 0 throws ArithmeticException; a
     // negative i gives values in 0..|i|-1.
     return (random.nextInt()<<1>>>1)%i;
    }
    



    /**
     * Format: int row count, then per row an int n and n groups of four shorts, stored flat so
     * that group k of row j starts at table[j][4k]. A read error leaves later rows null; a missing
     * resource gives a null stream whose first read throws NullPointerException, which the
     * IOException handler does not catch.
     */
    public static short[][] readQuadShortTable(String path){
        short[][] table=null;
        InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            table = new short[dis.readInt()][];
            for(int j=0;j<table.length;j++){
                int size = dis.readInt();
                table[j] = new short[(size << 2)];
                for(int k=0;k<size;k++){
                    table[j][(k << 2)] = dis.readShort();
                    table[j][(k << 2) + 1] = dis.readShort();
                    table[j][(k << 2) + 2] = dis.readShort();
                    table[j][(k << 2) + 3] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Format: int count, then count groups of three shorts, each appended to ret as its own
     * short[3]; existing entries are kept, so repeated calls accumulate.
     */
    public static Vector readTriples(String path, Vector ret){
    	InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
        	 if(ret==null){ret = new Vector();}
        	 int count=dis.readInt();
        	 for(int i=0;i<count;i++){
            	short[] vs=new short[3];
        		vs[0]=dis.readShort(); 
        		vs[1]=dis.readShort();
        		vs[2]=dis.readShort();
        		ret.addElement(vs);
        	 }
        	dis.close();
        	is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
	}
    /**
     * 此方法必须在使用本方法读取方法后操作，顺序问题
     * */
    public static Vector readTriplesFrom(DataInputStream dis, Vector ret){
        try {
        	 if(ret==null){ret = new Vector();}
        	 int count=dis.readInt();
        	 for(int i=0;i<count;i++){
            	short[] vs=new short[3];
        		vs[0]=dis.readShort(); 
        		vs[1]=dis.readShort();
        		vs[2]=dis.readShort();
        		ret.addElement(vs);
        	 }
        	dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
	}
    
      /**
       * Format: int length followed by that many bytes.
       */
      public static byte[] readBytes(String path){
          byte[] data=null;
          InputStream is="".getClass().getResourceAsStream(path);
          DataInputStream dis = new DataInputStream(is);
          try { 
        	  data = new byte[dis.readInt()];
          		for(int k=0;k<data.length;k++){data[k] = dis.readByte();} 
              dis.close();
              is.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
            return  data;
      }

	/**
	 * Like readQuadShortTable with groups of three shorts, so group k of row j starts at 3k.
	 */
	public static short[][] readTripleMatrix(String path) {
		short[][] table=null;
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            table = new short[dis.readInt()][];
            for(int j=0;j<table.length;j++){
                int size = dis.readInt();
                table[j] = new short[(size *3)];
                for(int k=0;k<size;k++){
                    table[j][(k *3) ] = dis.readShort();                    
                    table[j][(k *3)  + 1] = dis.readShort();
                    table[j][(k *3)  + 2] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
	}
	
	/**
	 * Format: int chunk count, then per chunk an int n and n triples, appended to ret as one flat
	 * short[3n]; this is the layout drawTiles walks, with the packed clip and flags first and the
	 * x and y offsets after.
	 */
	public static Vector readChunkedShorts(String path,Vector ret){
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
       	 if(ret==null){ret = new Vector();}
       	 int count=dis.readInt();
       	 for(int i=0;i<count;i++){
        	 int size = dis.readInt();
        	 short[] vs=new short[size*3];
        	 for(int j=0;j<size;j++){
        		vs[(j*3)]=dis.readShort();
        		vs[(j*3)+1]=dis.readShort();
        		vs[(j*3)+2]=dis.readShort();
        	 }
        	 ret.addElement(vs);
       	 }
       	 dis.close();
       	 is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
       return  ret;
	}

	/**
	 * 此方法必须在使用本方法读取方法后操作，顺序问题
	 * */
	public static Vector readChunkedShortsFrom(DataInputStream dis, Vector ret){
        try {
       	 if(ret==null){ret = new Vector();}
       	 // offset is taken before anything is appended, so it counts only the entries already
       	 // present from earlier reads.
       	 int offset = ret.size();
       	 int count=dis.readInt();
       	 for(int i=0;i<count;i++){
        	 int size = dis.readInt();
        	 short[] vs=new short[size*3];
        	 for(int j=0;j<size;j++){
        		vs[(j*3)]=dis.readShort(); 
        		// The low 6 flag bits are kept, and drawTiles reads mirror and rotation from them.
        		// The clip index above them is raised by offset, save -1, which ends the set. With
        		// offset 0 the value is unchanged; with offset 1, 197 (clip 3) becomes 261 (clip 4).
        		if(vs[(j*3)]>>6!=-1){vs[(j*3)] = (short) ((vs[(j*3)]>>6)+offset<<6|vs[(j*3)]&0x3f);}
        		vs[(j*3)+1]=dis.readShort();
        		vs[(j*3)+2]=dis.readShort();
        	 }
        	 ret.addElement(vs);
       	 }
       	 dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
       return  ret;
	}
	
	/**
	 * Format: int row count, then per row an int length and that many shorts.
	 */
	public static short[][] readShortJagged(String path){
		short[][] table=null;
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            table = new short[dis.readInt()][];
            for(int j=0;j<table.length;j++){
                int size = dis.readInt();
                table[j] = new short[size ];
                for(int k=0;k<size;k++){
                    table[j][k ] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
	}

	/**
	 * Same layout as readShortJagged, but each array is appended to ret rather than filling a new
	 * table.
	 */
	public static Vector readShortArrays(String path, Vector ret){
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
          	 if(ret==null){ret = new Vector();}
          	 int count=dis.readInt();
          	 for(int i=0;i<count;i++){
           	 int size = dis.readInt();
           	 short[] vs=new short[size];
           	 for(int j=0;j<size;j++){
           		vs[j]=dis.readShort();
           	 }
           	 ret.addElement(vs);
          	 }
          	 dis.close();
          	 is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
          return  ret;
	}
	
	/**
	 * 此方法必须在使用本方法读取方法后操作，顺序问题
	 * */
	public static Vector readShortArraysOffset(DataInputStream dis, Vector ret){
        try {
       	 if(ret==null){ret = new Vector();}
       	 int offset = ret.size();
       	 int count=dis.readInt();
       	 for(int i=0;i<count;i++){
        	 int size = dis.readInt();
        	 short[] vs=new short[size];
        	 for(int j=0;j<size;j++){
        		// Each value is raised by the number of arrays ret held before the call, so with
        		// three existing entries a stored 2 becomes 5; the short cast wraps, turning 32767
        		// plus 1 into -32768.
        		vs[j]=(short) (dis.readShort()+offset);
        	 }
        	 ret.addElement(vs);
       	 }
       	 dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
       return  ret;
	}
	/**
	 * Format as readShortJagged, with bytes in place of shorts.
	 */
	public static byte[][] readByteJagged(String path){
		byte[][] table=null;
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            table = new byte[dis.readInt()][];
            for(int j=0;j<table.length;j++){
                int size = dis.readInt();
                table[j] = new byte[size ];
                for(int k=0;k<size;k++){
                    table[j][k ] = dis.readByte();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
	}
	/**
	 * Reads the same layout as readShortArrays and appends to ret the same way.
	 */
	public static Vector readShortArrayList(String path, Vector ret){
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
          	 if(ret==null){ret = new Vector();}
          	 int count=dis.readInt();
          	 for(int i=0;i<count;i++){
           	 int size = dis.readInt();
           	 short[] vs=new short[size];
           	 for(int j=0;j<size;j++){
           		vs[j]=dis.readShort();
           	 }
           	 ret.addElement(vs);
          	 }
          	 dis.close();
          	 is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
         
        return  ret;
	}
	/**
	 * Row count, row lengths and values are all single signed bytes, so counts stop at 127 and
	 * byte 0xFF is stored as -1; a count byte of 0x80 or above makes a negative array size, whose
	 * NegativeArraySizeException passes the IOException handler.
	 */
	public static short[][] readShortJaggedByte(String path){
		short[][] table=null;
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            table = new short[dis.readByte()][];
            for(int j=0;j<table.length;j++){
                int size = dis.readByte();
                table[j] = new short[size ];
                for(int k=0;k<size;k++){
                    table[j][k ] = dis.readByte();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return table;
	}

	/**
	 * 此方法必须在使用本方法读取方法后操作，顺序问题
	 * */
	public static Vector readShortArrayListFrom(DataInputStream dis, Vector ret) {
		 try {
	          	 if(ret==null){ret = new Vector();}
	          	 int count=dis.readInt();
	          	 for(int i=0;i<count;i++){
	           	 int size = dis.readInt();
	           	 short[] vs=new short[size];
	           	 for(int j=0;j<size;j++){
	           		vs[j]=dis.readShort();
	           	 }
	           	 ret.addElement(vs);
	          	 }
	          	 dis.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		return  ret;
	}
	/**
	 * Three nested levels, each preceded by an int count.
	 */
	public static byte[][][] readByteCube(String path){
		byte[][][] table=null;
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            table = new byte[dis.readInt()][][];
            for(int j=0;j<table.length;j++){
                int size = dis.readInt();
                table[j] = new byte[size ][];
                for(int k=0;k<size;k++){
                	int innerSize = dis.readInt();
                	table[j][k] = new byte[innerSize ];
                	for(int l = 0;l<innerSize;l++){
                		short info = dis.readByte(); 
                		// Both branches store the same bits: a negative byte such as -1 becomes
                		// 255 as a short and casts back to -1, so every value is kept exactly as
                		// read.
                		if(info<0){
                			table[j][k][l] = (byte) (info&0xff);
                		}else{
                			table[j][k][l] = (byte) info;
                		}
                    }
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
	}
	/**
	 * Format: int count, then count pairs of bytes, one byte[2] per row.
	 */
	public static byte[][] readBytePairs(String path){
		byte[][] table=null;
        InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            table = new byte[dis.readInt()][2];
            for(int j=0;j<table.length;j++){
            	table[j][0] = dis.readByte();
            	table[j][1] = dis.readByte();
          }
          dis.close();
          is.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
      return table;
	}
	
	/**
	 * Like readBytes but with one leading byte stored in the shared Effects.effectType before the
	 * length is read, so each call overwrites that value even when the rest of the read fails.
	 */
	public static byte[] readHeaderAndBytes(String path){
		byte[] data=null;
		InputStream is="".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try { 
      	  Effects.effectType = dis.readByte();
      	  data = new byte[dis.readInt()];
      		for(int k=0;k<data.length;k++){data[k] = dis.readByte();} 
          dis.close();
          is.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
        return  data;
	}
	/**
	 * Draws each tile of tileSets[setIndex] relative to (x,y) and returns at the first tile whose
	 * clip index is -1. A clips entry passes [0] and [1] straight to drawImageClipped and packs
	 * width in the high byte and height in the low byte of [2], e.g. 0x1020 is 16 wide and 32
	 * high; a width above 127 turns negative through the byte cast.
	 */
	public static void drawTiles(Graphics g, Image img, Vector tileSets,short setIndex ,Vector clips,
			int x, int y, boolean flipped) {

		// Row 0 holds the plain transforms and row 1 the mirrored ones, each indexed by rotation,
		// so rotation must stay within 0..3.
		int[][] trans={
				{UiSkin.transformNone,UiSkin.transformRot270,UiSkin.transformRot180,UiSkin.transformRot90},
				{UiSkin.transformMirrorH,UiSkin.transformRot90Mirror,UiSkin.transformFlipV,UiSkin.transformRot270Mirror}
		};
		int count = (((short[])tileSets.elementAt(setIndex)).length)/3;
		for(int k=0;k<count;k++){
			short clip = (short) (((short[])tileSets.elementAt(setIndex))[k*3]>>6);
			if(clip==-1){return;}else{
				
				// Bits 3-5 mark mirroring only when they equal exactly 1; bits 0-2 give the
				// rotation.
				boolean mirrored = (((short[])tileSets.elementAt(setIndex))[k*3]&0x3f)>>3==0x01;
				byte rotation = (byte) (((short[])tileSets.elementAt(setIndex))[k*3]&0x07);
				byte drawW = (byte) ((((short[])clips.elementAt(clip))[2])>>8);
				byte drawH = (byte) ((((short[])clips.elementAt(clip))[2])&0xff);
				short dx = ((short[])tileSets.elementAt(setIndex))[k*3+1];
				short dy = ((short[])tileSets.elementAt(setIndex))[k*3+2];
				byte shiftX = 0;byte shiftY = 0;
				int dw=drawW;int dh=drawH;
				// A quarter turn swaps the footprint's width and height, which the anchor shifts
				// below use.
				if((rotation==1||rotation==3)){
					dw=drawH;
					dh=drawW;
				}
				
				// A flipped set reverses each rotation (1 and 3 swap, 0 and 2 stay), negates the x
				// offset and toggles the tile's mirroring.
				if(flipped){
					rotation=(byte) ((4-rotation)%4); 
					dx = (short) -(dx);
					mirrored=flipped^mirrored;
				}
				
				// The shifts move the top-left anchor (0x14 is Graphics.TOP|LEFT), and rotations 1
				// to 3 override the mirror shift. E.g. a flipped, unrotated, unmirrored tile with
				// dx 5 and width 8: dx becomes -5, mirroring turns on, shiftX is 8, so it is drawn
				// from -13 to -5, the reflection of 5 to 13.
				if(mirrored){shiftX=(byte) dw;}
				switch(rotation){
					case 1:shiftX=(byte) dw;shiftY=(byte) (flipped?dh:0);break;
					case 3:shiftX=0;shiftY=(byte) (flipped?0:dh);break;
					case 2:shiftX=(byte) (flipped?0:dw);shiftY=(byte) dh;break;
				}
				dx-=shiftX;dy-=shiftY;
				drawImageClipped(g, img, (((short[])clips.elementAt(clip))[0]), 
						(((short[])clips.elementAt(clip))[1]), drawW, drawH, 
						trans[mirrored?1:0][rotation], x+dx, y+dy, 0x14);
			}		
		}
	}
	public static void registerTextTemplate(String sid,String tags){
		 // Creates GameCanvas2's shared tables on first use.
		 if(GameCanvas2.textSegments==null){
			 GameCanvas2.textSegments = new Hashtable(10);
		 }
		 if(GameCanvas2.textParams==null){
			 GameCanvas2.textParams = new Hashtable(10);
		 }
	 // Splits tags at {key} markers: "Hi {name}, lvl {lv}" gives segments "Hi ", ", lvl ", "" and
	 // params {name, null, lv, null}, so well-formed tags yield one more segment than keys. A {
	 // with no closing } ends parsing and is kept literally, so "a{b" gives "a", "{b", "".
	 // Registering a sid again resets its values to null.
	 Vector segmentList=new Vector();
	 Vector keyList=new Vector();
	 int open;
	 int close=0;
	 String rest=tags;
	 while( (open=rest.indexOf('{'))!=-1){
	        segmentList.addElement(rest.substring(0,open));
	        if( (close=rest.indexOf('}',open+1))==-1){ segmentList.addElement(rest.substring(open));rest="";break;}
	        keyList.addElement(rest.substring(open+1, close));
	        rest=rest.substring(close+1);
	 }
	 segmentList.addElement(rest);
	 String[] segments=new String[segmentList.size()];
	 String[] params=new String[keyList.size()*2];
	 segmentList.copyInto(segments);
	 for(int i=0;i<keyList.size();i++){
	     params[i*2]=(String)keyList.elementAt(i);
	 }
     GameCanvas2.textSegments.put(sid, segments);
     GameCanvas2.textParams.put(sid, params);
	}
	public static String formatText(String sid){
	 // Appends segment i followed by value i while i is below the key count, so the last segment
	 // gets none. With the template above and values Li and 9 the result is "Hi Li, lvl 9"; a
	 // value never set appears as the text null. An unknown sid, or one with no params, gives an
	 // empty string.
	 StringBuffer sb =new StringBuffer();
	 if(GameCanvas2.textSegments == null || GameCanvas2.textSegments.size() == 0) {return sb.toString();}
	 String[] segments=(String[])GameCanvas2.textSegments.get(sid);
	 String[] params=null;
	 if(GameCanvas2.textParams != null && GameCanvas2.textParams.size() > 0) {params=(String[])GameCanvas2.textParams.get(sid);}
	 if(segments !=null && params !=null){
	     for(int i=0;i<segments.length;i++){
	         sb.append(segments[i]);
	         if(i<params.length/2){
	          sb.append(params[i*2+1]);
	         }
	     }
	 }
	 return sb.toString();
	}
	public static void readTextEntries(String sid,DataInputStream dis){
		try{
			if(GameCanvas2.textParams == null) {GameCanvas2.textParams = new Hashtable(10);}
		 // Reads a short count and that many UTF strings into the value slots in order, replacing
		 // the sid's params with an array whose key slots are null; formatText still fills values
		 // by position, but updateTextEntries can no longer match any key for that sid.
		 int l=dis.readShort();
		 String[] params=new String[l*2];
		 for(int i = 0;i<l;i++){
		     params[i*2+1]=dis.readUTF();
		 }
		 GameCanvas2.textParams.put(sid, params);
		}catch (Exception e) {e.printStackTrace();}
	}
	
	public static void updateTextEntries(String sid,DataInputStream dis){
	    try{
	
	        // Nothing is read when no params table exists yet. If sid has no params, indexOfKey
	        // throws on the null array and the catch ends the update with the stream left
	        // part-read.
	        if(GameCanvas2.textParams!=null){
	         int l=dis.readShort();
	         String[] params=(String[])GameCanvas2.textParams.get(sid);
	         for(int i=0;i<l;i++){
	             // Each key read is matched against the even slots, and the string after it
	             // becomes that key's value; an unknown key's value is read and dropped.
	             int index= indexOfKey(params, dis.readUTF());
	             String value=dis.readUTF();
	             if(index!=-1){params[index*2+1]=value;}
	         }
	         GameCanvas2.textParams.put(sid, params);
	        }
	
	    }catch (Exception e) {e.printStackTrace();}
	}
	
	// keys sit at the even slots, values at the odd ones
	private static int indexOfKey(String[] params, String key) {
	 // Returns the pair number, not the slot: key lv in {name, x, lv, y} gives 1, and callers
	 // write its value at slot 2*1+1.
	 for(int i=0;i<params.length/2;i++){
	     if(key.equals(params[i*2])){return i;}
	 }
	 return -1;
	}

}
