/*
 * Builds and updates one hero or troop record for a game roster. The stream constructor reads a
 * fixed binary record, keeps only the city block chosen by cityId, and swaps the read title and
 * biography for entries from the static tables indexed by heroId; the short constructor fills
 * defaults for a generic troop unit. gainExperience adds experience, recomputes the level from
 * levelThresholds and, on a level change, spends one random reward on command, tactics or a
 * specialty. The shared Random is created only by the General(short) constructor, so a level-up
 * roll relies on that constructor having run at least once.
 */
import java.io.DataInputStream;
import java.util.Random;

public final class General {

    // ---- flags ----
    boolean hasSpecialty;
    /**
     * True when the factionId read for the chosen city equals the ownerFactionId passed to the
     * stream constructor.
     */
    boolean isLeader;
    boolean isRecruited;
    boolean isDefeated;     // 是否被击败
    /**
     * True when the weaponId read from the stream is not -1.
     */
    boolean hasWeapon;      // 是否有武器

    // ---- 核心属性 ----
    short heroId;           // 武将编号
    short portraitId;       // 头像编号
    String name;            // 姓名
    /**
     * The stream constructor replaces this with nameTable[heroId], and gainExperience overwrites
     * it with the elite string once command or tactics reaches 7.
     */
    String title;           // 头衔（如 "精锐部队"）
    /**
     * The troop default is 6; gainExperience moves it to 7 or 8 depending on which stat crossed 7.
     */
    byte   unitClass;       // 兵种
    byte   gender;          // 性别
    byte   factionId;       // 所属势力编号
    byte   kingdomId;
    byte   rank;            // 排名
    short  morale;
    short  strength;
    short  intellect;
    /**
     * Raised by one per command reward and clamped to 20; updateCombatPower reads it.
     */
    byte   command;         // 统率，上限 20
    /**
     * Raised by two per tactics reward and clamped to 10, so from 9 it lands on 10 rather than 11.
     */
    byte   tactics;         // 智力，上限 10
    byte   politics;
    byte   charm;
    /**
     * Zero selects the wider reward table in gainExperience; a specialty reward sets it to 1 to
     * 12, skipping 8 and 9.
     */
    byte   specialtyId;     // 专长编号
    byte   troopFlag;
    byte   bonus;
    byte   mood;            // 士气
    private byte  weaponId;        // 武器编号

    /**
     * Three bytes copied from the city block that matches cityId; all -1 for the troop default.
     */
    byte[] attributes = new byte[3];

    // ---- 描述 ----
    String biography;       // 武将说明

    // ---- 等级经验 ----
    short  experience;      // 经验 0~3000
    byte   level;           // 等级 1~20
    /**
     * Entry i is the experience needed for level i + 1, so the 20 entries give levels 1 to 20; for
     * example 140 experience matches index 4 and gives level 5.
     */
    private short[] levelThresholds;

    // ---- 静态随机数 ----
    private static Random random;

    /**
     * Only refreshed by updateCombatPower, so it goes stale after command or bonus change until
     * that is called again.
     */
    public int combatPower;

    // ================================================================
    //  名称表
    // ================================================================
    private static String[] nameTable;
    private static String[] biographyTable;

    // ================================================================
    //  构造函数 1 — 从 DataInputStream 读取数据
    // ================================================================
    public General(DataInputStream stream, int cityId, int ownerFactionId) {
        levelThresholds = new short[]{0, 30, 60, 90, 140, 190, 240, 310,
                380, 480, 580, 730, 880, 1080, 1330, 1600, 1900, 2230, 2590, 3000};
        try {
            hasSpecialty = false;
            isLeader     = false;
            isRecruited  = false;
            isDefeated   = false;
            hasWeapon    = false;
            rank         = 0;
            morale       = 0;
            bonus        = 0;
            mood         = 0;

            heroId    = stream.readShort();
            portraitId = stream.readShort();
            name  = stream.readUTF();
            title = stream.readUTF();
            // The title just read is discarded in favour of the table entry for this heroId.
            title = nameTable[heroId];
            // Two further strings are read only to keep the stream aligned with the following
            // fields.
            stream.readUTF();
            stream.readUTF();

            gender   = stream.readByte();
            unitClass = stream.readByte();
            command   = stream.readByte();
            tactics   = stream.readByte();
            politics  = stream.readByte();
            charm     = stream.readByte();
            strength  = stream.readShort();
            intellect = stream.readShort();

            weaponId    = stream.readByte();
            specialtyId = stream.readByte();
            troopFlag   = stream.readByte();

            level      = 1;
            experience = 0;

            // Every city block is consumed so the stream ends at the biography; only the block at
            // index cityId is kept, and a cityId outside 0 to 3 keeps none, leaving factionId,
            // kingdomId and attributes at zero.
            for (int i = 0; i < 4; i++) {
                if (i == cityId) {
                    factionId   = stream.readByte();
                    kingdomId   = stream.readByte();
                    attributes[0] = stream.readByte();
                    attributes[1] = stream.readByte();
                    attributes[2] = stream.readByte();
                } else {
                    stream.readByte();
                    stream.readByte();
                    stream.readByte();
                    stream.readByte();
                    stream.readByte();
                }
            }

            // The biography in the stream is skipped and replaced by the table entry, whose first
            // character, the leading '@', is then dropped.
            biography = stream.readUTF();
            biography = biographyTable[heroId];
            biography = biography.substring(1, biography.length());

            if (factionId != -1)  hasSpecialty = true;
            if (weaponId  != -1)  hasWeapon    = true;
            // Runs last, so isLeader uses the factionId taken from the chosen city block.
            if (factionId == ownerFactionId) isLeader = true;
        } catch (Exception e) {
            // Any read failure or out-of-range table index ends construction here, keeping
            // whatever fields were set before it.
            System.out.println("characterClass is error: " + e);
        }
    }

    // ================================================================
    //  构造函数 2 — 用默认值创建
    // ================================================================
    public General(short id) {
        levelThresholds = new short[]{0, 30, 60, 90, 140, 190, 240, 310,
                380, 480, 580, 730, 880, 1080, 1330, 1600, 1900, 2230, 2590, 3000};

        hasSpecialty = false;
        isLeader     = false;
        isRecruited  = false;
        isDefeated   = false;
        hasWeapon    = false;
        rank         = 0;
        morale       = 0;
        bonus        = 0;
        mood         = 0;

        heroId   = id;
        portraitId = -1;
        name  = "部队";
        title = "部队";
        gender   = 0;
        unitClass = 6;
        command  = 6;
        tactics  = 1;
        politics = 1;
        charm    = -1;
        strength = -1;
        intellect = -1;
        weaponId    = -1;
        specialtyId = 0;
        troopFlag   = -1;
        factionId   = -1;
        kingdomId   = -1;
        attributes[0] = -1;
        attributes[1] = -1;
        attributes[2] = -1;
        biography  = "";
        level      = 1;
        experience = 0;

        // Replaces the shared generator for all instances, not just this one.
        long seed = System.currentTimeMillis();
        random = new Random(seed);
    }

    // ================================================================
    //  经验累积 + 升级检查
    // ================================================================
    public final boolean gainExperience() {
        experience += 10;
        if (experience >= 3000)
            experience = 3000;

        byte prevLevel = level;
        level = 1;
        for (int i = 0; i < levelThresholds.length; i++) {
            if (experience >= levelThresholds[i])
                level = (byte) (i + 1);
        }

        boolean leveledUp = false;
        if (prevLevel != level) {
            // === 升级发生, 分配属性点 ===
            int reward = 0;
            // With no specialty, a roll of 0 to 29 picks command, 30 to 79 picks tactics and 80 to
            // 99 picks a specialty; with a specialty, 0 to 34 picks command and the rest picks
            // tactics.
            int rnd = randomBelow(100);
            if (specialtyId == 0) {
                if (rnd < 30) reward = 0;
                else if (rnd < 80) {
                    reward = 1;
                    // A tactics pick falls back to command when tactics is already at its cap.
                    if (tactics >= 10) reward = 0;
                } else {
                    reward = 2;
                }
            } else if (rnd < 35) {
                reward = 0;
            } else {
                reward = 1;
                if (tactics >= 10) reward = 0;
            }

            // 按上限调整分配项
            if (reward == 0 && command == 20) reward = 1;
            else if (reward == 1 && tactics == 10) reward = 0;

            if (reward == 0) {
                command++;
                if (command > 20) command = 20;
            } else if (reward == 1) {
                tactics += 2;
                if (tactics > 10) tactics = 10;
            } else if (reward == 2) {
                // 分配随机专长 (1~12, 排除 8/9)
                int sp = randomBelow(12) + 1;
                while (sp == 8 || sp == 9)
                    sp = randomBelow(12) + 1;
                specialtyId = (byte) sp;
            }
            leveledUp = true;
        }

        // 统率≥7 -> 精锐部队
        if (command >= 7) {
            unitClass = 7;
            title = "精锐部队";
        }
        // 智力≥7 -> 精锐部队
        if (tactics >= 7) {
            unitClass = 8;
            title = "精锐部队";
        }
        return leveledUp;
    }

    // ================================================================
    //  内部随机 0~n-1 (定点数学)
    // ================================================================
    private static int randomBelow(int n) {
        // Keeps the low 20 bits, 0 to 1048575, scales by n and shifts right 20, giving floor(bits
        // * n / 2^20) in 0 to n-1; for example bits 524288 with n 100 give 50, and even 1048575 *
        // 100 fits in an int.
        return ((random.nextInt() & 0xFFFFF) * n) >> 20;
    }

    // ================================================================
    //  计算战斗力
    // ================================================================
    public final void updateCombatPower() {
        // For example command 6 with bonus 0 gives 60.
        combatPower = 10 * (command + bonus);
    }

    // ================================================================
    //  名称表  (武将 nameTable)
    // ================================================================
    static {
        // The name table supplies the title of each General read from a stream, and the biography
        // table, filled next, supplies its text.
        nameTable = new String[] {
                /*  0 */ "云长",  "翼德",  "子龙",  "元让",  "子义",
                /*  5 */ "孟起",  "汉升",  "伯约",  "奉先",  "文远",
                /* 10 */ "文丑",  "颜良",  "文长",  "公瑾",  "文约",
                /* 15 */ "孔明",  "仲达",  "伯言",  "奉孝",  "公台",
                /* 20 */ "永年",  "孝直",  "寿成",  "玄德",  "孟德",
                /* 25 */ "仲德",  "本初",  "季玉",  "伯符",  "典韦",
                /* 30 */ "文若",  "元皓",  "子远",  "令明",  "高顺",
                /* 35 */ "景升",  "黄祖",  "德珪",  "异度",  "公路",
                /* 40 */ "紀灵",  "雷薄",  "陳兰",  "伯珪",  "薛钢",
                /* 45 */ "李催",  "郭汜",  "公祺",  "阎圃",  "张肃",
                /* 50 */ "胡车儿","文和",  "士元",  "俊义",  "公明",
                /* 55 */ "子敬",  "子瑜",  "兴霸",  "幼平",  "张任",
                /* 60 */ "冷苞",  "妙才",  "文谦",  "仲康",  "仲德",
                /* 65 */ "子明",  "公覆",  "公绩",  "机伯",  "严颜",
                /* 70 */ "马岱",  "刑道荣","公孙康","孟获",  "祝融",
                /* 75 */ "朵思王","阿会喃","文则",  "木鹿王","兀突骨",
                /* 80 */ "幼常",  "季常",  "元直",  "士载",  "子丹",
                /* 85 */ "张角",  "张梁",  "张宝",  "于吉",  "元化",
                /* 90 */ "义真",  "遂高",  "仲颖",  "卑弥呼","貂禅",
                /* 95 */ "大乔",  "小乔",  "孙尚香","德操",  "献帝"
        };

        // ---- 武将描述 (biographyTable) ----
        biographyTable = new String[]{
                /*  0 */ "@武圣关羽，智@勇双全的名将@。手持青龙偃@月刀。@",
                /*  1 */ "@燕人张飞，声@如巨雷，曾一@人喝退百万兵@。@",
                /*  2 */ "@白马赵子龙，@长坂坡单骑兵@救主，一身是@胆。@",
                /*  3 */ "@独眼将军，左@眼被射中后，@自己拔出吞下@，继续杀敌。@",
                /*  4 */ "@东莱太史慈，@为人清高，效@力江东，受人@敬重。@",
                /*  5 */ "@武艺超群，曾@大战虎痴百十@回合，人称锦@马超。@",
                /*  6 */ "@箭术卓绝，百@步穿杨，年过@七十，依然能@斩杀夏候渊。@",
                /*  7 */ "@兼具智、武、@勇，诸葛亮传@人。侍母至孝@！@",
                /*  8 */ "@马中赤兔，人@中吕布。武功@天下第一的温@候。@",
                /*  9 */ "@五子良将之一@。拥有为将的@品德和领导能@力。@",
                /* 10 */ "@河北猛将，武@艺高强，为人@鲁莽，被关公@所斩。@",
                /* 11 */ "@河北猛将，文@丑之兄，武艺@高强。被关公@所斩。@",
                /* 12 */ "@脑后有反骨的@猛将。曾建议@冒险直攻长安@，未获准。@",
                /* 13 */ "@东吴水军大都@督。能力卓绝@，姿容秀丽，@人称美周郎。@",
                /* 14 */ "@几度叛汉降汉@，后投降曹操@，被封候。@",
                /* 15 */ "@有卧龙之称的@天才军师。为@蜀汉的延续，@尽心尽力。@",
                /* 16 */ "@司马仲达，与@诸葛亮同一水@平的智谋之士@。其子篡位。@",
                /* 17 */ "@弱冠之年即统@率大军，和吕@蒙白衣渡江，@抢得荆州。@",
                /* 18 */ "@天生郭奉孝，@未卜先知的智@者，与诸葛亮@同一水平。@",
                /* 19 */ "@初为县令，敢@于协助曹操逃@脱追捕，后离@开曹操。@",
                /* 20 */ "@拥有过目不忘@的奇能，看一@遍孟德新书，@即可背诵。@",
                /* 21 */ "@通晓政治与谋@略，协助黄忠@，在定军山，@斩杀夏后渊。@",
                /* 22 */ "@性格忠直温厚@，在西凉广有@威望，身高近@一米九。@",
                /* 23 */ "@皇叔刘玄德，@一生为复兴汉@世而努力，仁@义无双。@",
                /* 24 */ "@曹孟德，通晓@政治军事谋略@的天才，乱世@之奸臣。@",
                /* 25 */ "@紫须碧眼，坐@镇江东，三分@天下有其一。@",
                /* 26 */ "@四世三公，西@苑校尉，声名@卓著，可惜志@大才疏。@",
                /* 27 */ "@皇族后裔，守@成而不思进取@，被称为看门@之犬。@",
                /* 28 */ "@性格暴烈，武@艺高强，可惜@英年早逝，人@称小霸王。@",
                /* 29 */ "@手持双铁戟，@武艺卓绝，人@称古之恶来。@",
                /* 30 */ "@智谋之士，精@通政务，心忧@汉世。能力可@比留候张良。@",
                /* 31 */ "@冀州名士。为@人公正无私，@直诫袁绍而导@致被杀。@",
                /* 32 */ "@其妹嫁给刘备@，因此虽无太@大能力，但也@获高位。@",
                /* 33 */ "@抬棺请战，射@伤关公手臂，@可惜遭水淹七@军，被斩。@",
                /* 34 */ "@为将公正严明@。所统率部队@攻无不克，人@称陷阵营。@",
                /* 35 */ "@汉景帝之孙，@荆州名士，江@夏八俊之首。@",
                /* 36 */ "@贪于利货，性@格急躁。驱逐@甘宁，最终为@江东军所杀。@",
                /* 37 */ "@二蔡之兄，与@张允一起投降@曹操，被周瑜@反间计所杀。@",
                /* 38 */ "@荆州名族，颇@有智谋。但为@自己利益，最@后投降曹操。@",
                /* 39 */ "@四世三公的望@族之后，野心@勃勃，妄自尊@大，横死。@",
                /* 40 */ "@手持三尖两刃@刀的猛将，可@惜智谋不足，@被关公斩杀。@",
                /* 41 */ "@袁术手下，资@质平平。袁术@灭亡后，沦为@山贼。@",
                /* 42 */ "@袁术手下，无@甚能力，袁术@灭亡后，落草@为寇。@",
                /* 43 */ "@活跃于北方，@抗击匈奴，组@织白马骑队，@号白马将军。@",
                /* 44 */ "@武艺一般，统@率平平，在于@袁绍军对战中@，被杀。@",
                /* 45 */ "@董卓爱将，和@郭汜一起攻入@长安，劫掠公@卿。@",
                /* 46 */ "@董卓爱将，和@李催一起攻入@长安，劫掠公@卿。@",
                /* 47 */ "@五斗米道教祖@，蛊惑人心，@利用宗教控制@了汉中地。@",
                /* 48 */ "@张鲁手下，为@人忠直冷静，@政治谋略均有@一定水准。@",
                /* 49 */ "@官至太守，并@无太多建树，@但为侄子张绣@留下基业。@",
                /* 50 */ "@身负八百斤，@日行五百里的@异人，参与。@劫杀曹操的计@划。@",
                /* 51 */ "@天生阴谋家，@人称鬼狐，为@李催效力而得@罪天下。@",
                /* 52 */ "@人称凤雏的绝@世军师，可惜@英年早逝，亡@于落凤坡。@",
                /* 53 */ "@枪法通神，投@降曹操而复反@，和手下杀死@典韦等名将。@",
                /* 54 */ "@五子良将之一@，手持大斧，@公私分明，制@军严谨。@",
                /* 55 */ "@忠厚豁达，对@大形势拥有绝@佳的判断力，@后任大都督。@",
                /* 56 */ "@诸葛亮之兄，@为人公私分明@，效力于东吴@。@",
                /* 57 */ "@武艺过人，曾@百骑劫曹营。@为寇时，人称@锦帆贼。@",
                /* 58 */ "@曾为寇，后归@于东吴。忠心@保护孙权，全@身伤百多处。@",
                /* 59 */ "@蜀中良将，忠@诚耿直且富有@智谋，坚决抵@抗刘备军。@",
                /* 60 */ "@蜀中将领，和@张任一起抵抗@刘备军，被杀@。",
                /* 61 */ "@人称急行夏侯@，擅于突袭，@可惜脾气暴躁@，为黄忠所杀。@",
                /* 62 */ "@五子良将之一@，身材矮小，@但能力卓著。@后被刘封射伤！@",
                /* 63 */ "@号为虎痴，力@大无穷，与马@超、张飞都曾@单挑。@",
                /* 64 */ "@其母梦日而生@，取名昱。智@谋卓著，效力@于曹操。@",
                /* 65 */ "@智勇兼备，白@衣渡江取荆州@，后被关羽索@命而死。@",
                /* 66 */ "@东吴老将，使@铁鞭，施苦肉@计，火烧八十@万曹军。@",
                /* 67 */ "@凌操之子，勇@敢刚毅，因父@仇欲杀甘宁，@后和好。@",
                /* 68 */ "@荆州名士，推@荐马良等人才@，擅观马相，@识的卢。@",
                /* 69 */ "@蜀中老将，败@与张飞后感其@恩义，降于刘@备军。@",
                /* 70 */ "@马超之弟，各@项能力均很强@，按孔明遗计@斩杀魏延。@",
                /* 71 */ "@零陵人士，手@持六十斤大斧@，被赵云一枪@刺死。@",
                /* 72 */ "@公孙渊之子，@欲自立为王，@被司马懿大军@所杀。@",
                /* 73 */ "@南蛮王，武艺@超群。被诸葛@亮七擒七纵，@遂降蜀汉。@",
                /* 74 */ "@传说中火神后@裔，擅使飞刀@，孟获之妻，@南蛮的女王。@",
                /* 75 */ "@秃龙洞主。控@制着哑、灭、@黑、柔四个毒@泉。@",
                /* 76 */ "@蛮族洞主。倾@向于蜀汉，可@惜被孟获所杀@。@",
                /* 77 */ "@五子良将之一@，擅于练兵。@可惜晚节不保@，降于关公。@",
                /* 78 */ "@八纳洞主，骑@巨象，身生鳞@甲，能控制豹@、蛇等猛兽。@",
                /* 79 */ "@身长丈二，穿@藤甲而刀枪不@入，被诸葛亮@火计烧死。@",
                /* 80 */ "@马家五常之末@，过于自负而@导致街亭之败@。@",
                /* 81 */ "@马家五常之首@，优秀的人才@，生白眉。@",
                /* 82 */ "@少为侠，杀人@于闹市；后改@过向学，成智@谋卓绝之士。@",
                /* 83 */ "@为人口吃，但@能力过人。曾@任文官，后为@将，平蜀。@",
                /* 84 */ "@曹家良将，为@大将军，可惜@败于诸葛亮，@被气死。@",
                /* 85 */ "@太平道教主，@以符给百姓治@病，为称王挑@起动乱。@",
                /* 86 */ "@人公将军，会@妖术，和其兄@一起动乱，身@死。@",
                /* 87 */ "@地公将军，精@通幻术，和其@兄一起动乱，@身死。@",
                /* 88 */ "@江东仙人，施@符水于民众，@将重伤的孙策@气死。@",
                /* 89 */ "@中国历史上的@神医，开创了@许多疗法，为@后世敬仰。@",
                /* 90 */ "@汉世忠诚，平@定黄巾之乱，@后郁郁而终。@",
                /* 91 */ "@屠户出身，后@因其妹妹当上@皇后，而成为@大将军@",
                /* 92 */ "@三国中最凶恶@的暴君。焚毁@洛阳，杀戮人@民。@",
                /* 93 */ "@统治邪马台国@之女王，向大@汉称臣，常年@纳贡。@",
                /* 94 */ "@四大美人之一@，施美人计策@暗杀暴君董卓@。@",
                /* 95 */ "@三国美人之一@，江东二乔之@姐，沉鱼落雁@。@",
                /* 96 */ "@三国美人之一@，江东二乔之@妹，闭月羞花@。@",
                /* 97 */ "@人称弓腰姬，@孙权之妹，喜@欢兵器的泼辣@女人。@",
                /* 98 */ "@水镜先生，迷@一般的人物，@口头禅是好啊@好啊。@",
                /* 99 */ "@后汉最后的皇@帝，虽然从小@聪慧，可无法@力挽狂澜。@"
        };
    }
}
