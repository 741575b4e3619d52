import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's data and the rules that read it: items, skills, quests, the per-stage object tables
 * and the sprite frames. Everything is static.
 */
public final class GameData {

    // ---- Items ----
    // An item id is base * 5 + element (0-4). Category 5 items keep one count at the base id.

    /** First base item of each category 0-6; the last entry ends category 6. */
    public static final short[] itemRanges = {0, 10, 20, 30, 38, 46, 52, 67};

    /** One row per base item: {level, price, grade, element power, stat, amount, stat, amount}. */
    public static final short[][] itemTable = {
            {1, 0, 10, 10, 9, 6, 0, 0}, {1, 80, 10, 5, 9, 8, 0, 0}, {3, 200, 12, 8, 9, 14, 0, 0},
            {5, 450, 20, 12, 9, 22, 0, 0}, {8, 800, 22, 16, 9, 32, 0, 0}, {10, 1200, 25, 20, 9, 44, 0, 0},
            {12, 1800, 30, 25, 9, 58, 0, 0}, {15, 2600, 35, 30, 9, 74, 0, 0}, {18, 3600, 40, 36, 9, 92, 0, 0},
            {20, 5000, 40, 42, 9, 112, 0, 0},
            {1, 60, 10, 4, 10, 4, 0, 0}, {2, 150, 10, 6, 10, 8, 0, 0}, {4, 320, 12, 9, 10, 13, 0, 0},
            {6, 600, 20, 12, 10, 19, 0, 0}, {8, 900, 22, 15, 10, 26, 0, 0}, {10, 1300, 25, 19, 10, 34, 0, 0},
            {12, 1900, 30, 23, 10, 43, 0, 0}, {15, 2700, 35, 28, 10, 53, 0, 0}, {18, 3700, 40, 33, 10, 64, 0, 0},
            {20, 5100, 40, 39, 10, 76, 0, 0},
            {1, 50, 10, 3, 4, 2, 0, 0}, {2, 120, 10, 5, 4, 3, 0, 0}, {4, 280, 12, 7, 4, 5, 0, 0},
            {6, 500, 20, 9, 4, 7, 0, 0}, {8, 780, 22, 12, 4, 9, 0, 0}, {10, 1100, 25, 15, 4, 11, 0, 0},
            {12, 1600, 30, 18, 4, 14, 0, 0}, {15, 2300, 35, 22, 4, 17, 0, 0}, {18, 3200, 40, 26, 4, 20, 0, 0},
            {20, 4500, 40, 30, 4, 24, 0, 0},
            {2, 150, 10, 5, 23, 2, 0, 0}, {4, 350, 12, 8, 23, 3, 0, 0}, {6, 650, 20, 11, 23, 4, 0, 0},
            {8, 1000, 22, 14, 23, 5, 0, 0}, {10, 1500, 25, 18, 23, 6, 0, 0}, {12, 2100, 30, 22, 23, 7, 9, 5},
            {15, 3000, 35, 27, 23, 8, 9, 10}, {18, 4200, 40, 33, 23, 10, 9, 15},
            {2, 150, 10, 5, 7, 20, 0, 0}, {4, 350, 12, 8, 7, 40, 0, 0}, {6, 650, 20, 11, 7, 60, 0, 0},
            {8, 1000, 22, 14, 7, 90, 8, 10}, {10, 1500, 25, 18, 7, 120, 8, 20}, {12, 2100, 30, 22, 7, 160, 8, 30},
            {15, 3000, 35, 27, 7, 210, 8, 40}, {18, 4200, 40, 33, 7, 270, 8, 50},
            {1, 20, 0, 0, 5, 60, 0, 0}, {5, 60, 0, 0, 5, 200, 0, 0}, {1, 30, 0, 0, 6, 40, 0, 0},
            {3, 50, 0, 0, 0, 0, 0, 0}, {5, 120, 0, 0, 0, 0, 0, 0}, {10, 300, 0, 0, 5, 500, 6, 200},
            {1, 30, 0, 10, 0, 0, 0, 0}, {2, 60, 0, 20, 0, 0, 0, 0}, {3, 100, 0, 30, 0, 0, 0, 0},
            {4, 150, 0, 40, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0}, {5, 220, 0, 50, 0, 0, 0, 0},
            {6, 300, 0, 60, 0, 0, 0, 0}, {7, 400, 0, 70, 0, 0, 0, 0}, {8, 520, 0, 80, 0, 0, 0, 0},
            {9, 650, 0, 90, 0, 0, 0, 0}, {10, 800, 0, 100, 0, 0, 0, 0}, {11, 1000, 0, 110, 0, 0, 0, 0},
            {12, 1200, 0, 120, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0}};

    private static final String[] itemNames = {
            "涯云枪", "铁枪", "钢枪", "银枪", "虎头枪", "龙胆枪", "破军枪", "追风枪", "霸王枪", "天龙枪",
            "布甲", "皮甲", "铁甲", "锁子甲", "鱼鳞甲", "明光甲", "玄铁甲", "金甲", "龙鳞甲", "天王甲",
            "草鞋", "布靴", "皮靴", "铁靴", "快靴", "云靴", "风靴", "追云靴", "神行靴", "天行靴",
            "铜环", "银环", "金环", "玉环", "灵环", "龙环", "凤环", "天环",
            "木佩", "石佩", "铜佩", "银佩", "金佩", "青玉佩", "白玉佩", "龙玉佩",
            "金创药", "大还丹", "回气散", "解毒丹", "神力丸", "九转丹",
            "碎石", "粗石", "原石", "灵石", "兵符", "玄石", "晶石", "宝石", "灵晶", "神石", "天石", "星石",
            "陨石", "龙珠", "凤羽"};

    private static final String[] statNames = {"", "", "", "", "敏", "生命", "内力", "生命上限", "内力上限", "攻", "防", "",
            "", "", "", "", "", "", "", "", "", "", "", "会心"};

    public static final String[] elementTags = {"(金)", "(木)", "(水)", "(火)", "(土)"};

    /** Count per item id, itemTable.length * 5 entries. */
    public static int[] itemCounts = new int[itemTable.length * 5];

    /** The forged spear's stat bonus: {stat, amount}; equipItem adds to it while the spear is off. */
    public static short[][] slotTable = {{9, 0}};

    /** The forged spear's element power bonus: {base item, power}. */
    public static short[] bonusStats = {0, 0};

    /** Base items each shop type sells. Types 0, 3 and 4 also forge; type 2 sells without element. */
    public static final short[][] shopStock = {
            {1, 2, 3, 4, 5, 6, 7, 8, 9}, {10, 11, 12, 13, 14, 20, 21, 22, 23, 24}, {46, 47, 48, 49, 50, 51},
            {30, 31, 32, 33, 38, 39, 40, 41}, {52, 53, 54, 55, 57, 58}};

    /** Base item given for a map item n (overlay value n), index n - 1. */
    public static final short[] pickups = {46, 48, 52, 49, 54, 47, 50, 51, 58};

    public static boolean isType(byte category, int id) {
        int base = id / 5;
        return id >= 0 && itemRanges[category] <= base && base < itemRanges[category + 1];
    }

    public static int itemCount(int id) {
        return itemCounts[id];
    }

    public static String itemName(int id) {
        return id < 0 ? "无" : itemNames[id / 5];
    }

    /** Built from the item's stat changes; quest things have none. */
    public static String itemDescription(int id) {
        short[] row = itemTable[id / 5];
        if (row[0] == -1) {
            return "任务物品";
        }
        StringBuffer text = new StringBuffer();
        if (id / 5 == 49) {
            text.append("解除异常状态");
        } else if (id / 5 == 50) {
            text.append("攻击力暂时提高");
        }
        int[] delta = itemStatDelta(24, id);
        for (int i = 0; i < delta.length; i++) {
            if (delta[i] != 0) {
                text.append(statNames[i]).append("+").append(delta[i]).append(" ");
            }
        }
        if (itemPower(id) > 0) {
            text.append("五行").append(itemPower(id));
        }
        return text.toString();
    }

    public static String itemSuffix(int id) {
        return elementSuffix(itemColour(id));
    }

    public static String elementSuffix(int element) {
        return element >= 0 && element < 5 ? elementTags[element] : "";
    }

    public static int price(int id) {
        return itemTable[id / 5][1];
    }

    /** -1 means not for sale. */
    public static int requiredLevel(int id) {
        return itemTable[id / 5][0];
    }

    public static int itemGrade(int id) {
        return itemTable[id / 5][2];
    }

    /** Element 0-4 of equipment and stones, 5 for everything else and for id -1. */
    public static int itemColour(int id) {
        if (id < 0 || isType((byte) 5, id) || requiredLevel(id) == -1) {
            return 5;
        }
        return id % 5;
    }

    public static int itemPower(int id) {
        if (id < 0) {
            return 0;
        }
        return itemTable[id / 5][3] + (id < 5 ? bonusStats[1] : 0);
    }

    /** Stat changes of an item as an array of len entries; id -1 gives zeros. */
    public static int[] itemStatDelta(int len, int id) {
        int[] delta = new int[len];
        if (id < 0) {
            return delta;
        }
        short[] row = itemTable[id / 5];
        for (int i = 4; i < 8; i += 2) {
            if (row[i + 1] != 0 && row[i] < len) {
                delta[row[i]] += row[i + 1];
            }
        }
        if (id < 5 && slotTable[0][0] < len) {
            delta[slotTable[0][0]] += slotTable[0][1];
        }
        return delta;
    }

    /** 0 a overcomes b, 1 b overcomes a, 3 a feeds b, 2 none. Elements: metal, wood, water, fire, earth. */
    public static int colourRelation(int a, int b) {
        final int[] overcomes = {1, 4, 3, 0, 2};
        final int[] feeds = {2, 3, 1, 4, 0};
        if (a > 4 || b > 4) {
            return 2;
        }
        if (overcomes[a] == b) {
            return 0;
        }
        if (overcomes[b] == a) {
            return 1;
        }
        return feeds[a] == b ? 3 : 2;
    }

    // ---- Skills ----

    /**
     * [table][row][col]: table 0 the player's, 1 the monsters'. Row skill << 1 holds {level needed,
     * in use, cost, power, bonus, crit, level, uses left, uses per level}; the row after it the status
     * effect the skill starts (-1 none) in column 0 and the gain of power and bonus per level in
     * columns 3 and 4.
     */
    public static short[][][] skillTable = {
            {{1, 0, 0, 0, 0, 0, 1, 10, 10}, {-1, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 1, 10, 10}, {-1, 0, 0, 0, 0},
            {1, 0, 8, 10, 2, 0, 1, 10, 10}, {0, 0, 0, 5, 1}, {3, 0, 12, 20, 2, 15, 1, 10, 10}, {3, 0, 0, 6, 1},
            {6, 0, 18, 30, 3, 0, 1, 10, 10}, {4, 0, 0, 8, 1}, {10, 0, 26, 45, 4, 0, 1, 10, 10}, {15, 0, 0, 10, 1},
            {1, 0, 0, 20, 0, 0, 1, 10, 10}, {-1, 0, 0, 5, 0}},
            {{1, 0, 0, 0, 0, 0, 1, 10, 10}, {-1, 0, 0, 0, 0}, {1, 0, 0, 15, 0, 0, 1, 10, 10}, {-1, 0, 0, 0, 0}}};

    private static final String[] skillNames = {"攻击", "防御", "回马枪", "百鸟朝凤", "七探盘蛇", "龙胆", "怒击"};
    private static final String[] skillDescriptions = {"普通攻击", "防御", "伤敌并吸取生命", "会心一击机会大增", "伤敌并可令其眩晕",
            "伤敌并令其中毒", "满怒时的绝招"};

    private static short[][] skills(int set) {
        return skillTable[set == 0 ? 0 : 1];
    }

    public static int skillCount(int set) {
        return skills(set).length >> 1;
    }

    public static boolean hasSkill(int set, int n) {
        return n < skillCount(set) && (set != 0 || GameScreen.world.stats[2] >= skills(set)[n << 1][0]);
    }

    public static int skillCost(int set, int n) {
        return skills(set)[n << 1][2];
    }

    public static String skillName(int set, int n) {
        return skillNames[n];
    }

    public static String skillDescription(int set, int n) {
        return skillDescriptions[n];
    }

    public static int skillLevel(int set, int n) {
        return skills(set)[n << 1][6];
    }

    public static int skillExp(int set, int n) {
        return skills(set)[n << 1][8] - skills(set)[n << 1][7];
    }

    public static int skillMaxExp(int set, int n) {
        return skills(set)[n << 1][8];
    }

    public static int skillPower(int set, int n) {
        short[][] table = skills(set);
        return n < table.length >> 1 ? table[n << 1][3] + table[(n << 1) + 1][3] * (table[n << 1][6] - 1) : 0;
    }

    public static int skillBonus(int set, int n) {
        short[][] table = skills(set);
        return table[n << 1][4] + table[(n << 1) + 1][4] * (table[n << 1][6] - 1);
    }

    public static int critBonus(int set, int n) {
        return skills(set)[n << 1][5];
    }

    /** Marks skill n of the table as in use (column 1); castSkill clears it on a level-up. */
    public static void applySkill(int set, int n, int value) {
        skills(set)[n << 1][1] = (short) value;
    }

    // ---- Quests ----
    // State per quest: 0 open, 1 taken, 2 objective done, 3 handed in.

    public static byte[] questStates = new byte[19];
    public static int questKills;
    public static int bossKills;
    /** Level each quest opens at. */
    public static final byte[] questLevels = {1, 1, 2, 2, 3, 4, 5, 6, 3, 5, 7, 9, 11, 13, 8, 10, 15, 12, 17};
    /** Objective per quest: the stage to reach; -1 for the kill quests that recordProgress counts. */
    public static final byte[] questGoals = {1, 2, 3, -1, 2, 4, 5, 6, -1, -1, 8, 9, 10, 12, 5, 6, 15, 13, 20};
    /** Reward per quest: {money, reputation, base item or -1}. */
    public static final short[][] questRewards = {
            {50, 5, 46}, {80, 5, 48}, {100, 8, -1}, {200, 10, 52}, {150, 8, 46}, {180, 8, -1}, {220, 10, 47},
            {260, 10, -1}, {400, 20, 49}, {500, 20, 50}, {600, 25, -1}, {700, 25, 51}, {800, 30, -1},
            {900, 30, 51}, {300, 10, 53}, {350, 12, -1}, {1000, 40, 54}, {400, 15, -1}, {1200, 50, 51}};
    private static final String[] taskNames = {"送信", "寻人", "采药", "收集兵符", "问路", "买药", "传话", "探望", "讨伐山贼", "除去贼首",
            "援救", "夺关", "破阵", "护主", "寻宝", "送粮", "单骑", "报信", "决战"};
    private static final String[] taskDescriptions = {"把信交给村里的人", "找到走失的孩子", "采些草药回来", "打倒强盗取回三个兵符",
            "打听去城里的路", "替老人买药", "把话带给守卫", "去看望病人", "打倒十个山贼", "打倒贼首", "援救被困的百姓", "夺下关口",
            "破敌军大阵", "保护主公", "找到宝物", "把粮草送到", "单骑救主", "把消息送到", "与敌军决战"};

    public static boolean isQuestOpen(int id, int level) {
        return level >= questLevels[id];
    }

    public static boolean isQuestAccepted(int id) {
        return questStates[id] >= 1;
    }

    public static boolean isQuestCompletable(int id) {
        return questStates[id] == 2;
    }

    public static boolean isQuestFinished(int id) {
        return questStates[id] == 3;
    }

    /** The objective is done: the quest can be handed in. */
    public static void finishQuest(int id) {
        questStates[id] = 2;
    }

    public static String taskName(int id) {
        return taskNames[id];
    }

    public static String taskDescription(int id) {
        return taskDescriptions[id];
    }

    // ---- Stages and their objects ----
    // An object id is -4 and below; stageAttributesN[-id - 4] is its type plus one.

    public static final short[] stageAttributes0 = {6, 15, 9, 9, 34, 35};
    public static final short[] stageAttributes1 = {6, 35, 36, 35};
    public static final short[] stageAttributes2 = {15, 36, 35, 36};
    public static final short[] stageAttributes3 = {6, 37, 35, 37};
    public static final short[] stageAttributes4 = {15, 37, 38, 37};
    public static final short[] stageAttributes5 = {6, 36};
    public static final short[] stageAttributes6 = {15, 38, 39, 38};
    public static final short[] stageAttributes7 = {6, 37, 38, 37, 9};
    public static final short[] stageAttributes8 = {15, 38, 39, 38};
    public static final short[] stageAttributes9 = {6, 55, 38, 38};
    public static final short[] stageAttributes10 = {15, 39, 40, 39, 9};
    public static final short[] stageAttributes11 = {6, 39, 52, 39};
    public static final short[] stageAttributes12 = {15, 40, 52, 40};
    public static final short[] stageAttributes13 = {6, 39, 40, 39};
    public static final short[] stageAttributes14 = {15, 40, 52, 40, 9};
    public static final short[] stageAttributes15 = {6, 6, 15, 6, 6, 6, 15, 40, 40, 6, 15};
    public static final short[] stageAttributes16 = {6, 40, 52, 40};
    public static final short[] stageAttributes17 = {15, 40, 39, 40};
    public static final short[] stageAttributes18 = {6, 52, 40, 52};
    public static final short[] stageAttributes19 = {15, 40, 52, 40};
    public static final short[] stageAttributes20 = {6, 40, 52, 40};

    /** Types spawned as panels without a spawn table entry: 33 is a chest. */
    public static final byte[] panelTypes = {33};
    /** Panel preset rows: {speed}; for a shopkeeper (type 8, who stands) {shop type}. */
    public static final byte[][] panelPresets = {{2}, {1}, {0}, {1}, {2}, {3}, {4}};
    /** Movement of a townsfolk type: 0 stands, 1 walks two ways, 10 walks four ways. */
    public static final byte[] typeValues = new byte[55];
    static {
        typeValues[5] = 1;
        typeValues[14] = 10;
    }
    /**
     * Per monster set: {set, level, experience, money, money chance, element power, drop chance, drop
     * id}; a drop id ending in 4 takes the monster's element.
     */
    public static final short[][] monsterStats = {
            {34, 1, 16, 12, 80, 10, 30, 264}, {35, 2, 22, 15, 80, 15, 30, 264}, {36, 4, 35, 24, 80, 25, 30, 269},
            {37, 6, 50, 34, 80, 35, 30, 274}, {38, 9, 90, 70, 100, 50, 40, 279}, {39, 12, 130, 100, 100, 70, 40, 289},
            {51, 14, 170, 130, 100, 80, 40, 294}, {54, 16, 220, 200, 100, 90, 50, 299}};
    /** Monster preset rows: attack half-extents x and y, two unused, sight box width and height, speed. */
    public static final byte[][] monsterPresets = {{14, 14, 0, 0, 80, 80, 2}, {14, 14, 0, 0, 112, 112, 3}};

    /**
     * Per stage: entries {count, ids..., params}; 3 params (preset, state, direction) make townsfolk,
     * 4 (preset, state, direction, stats[1]) a monster.
     */
    public static final byte[][][] spawnTables = {
            {{1, 4, 0, 0, 3}, {1, 5, 1, 0, 3}, {1, 6, 2, 0, 3}, {1, 7, 4, 0, 3}, {1, 9, 0, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {1, 5, 0, 0, 1, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}, {1, 8, 5, 0, 3}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {1, 5, 0, 0, 1, -2}, {2, 6, 7, 1, 0, 2, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}, {1, 8, 3, 0, 3}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}, {1, 8, 6, 0, 3}},
            {{7, 4, 5, 6, 9, 10, 13, 14, 0, 0, 3}, {2, 11, 12, 1, 0, 1, 0}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 1, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}},
            {{1, 4, 0, 0, 3}, {2, 5, 7, 0, 0, 1, 0}, {1, 6, 1, 0, 2, 0}}};

    /** Per stage: pairs of (object id, quest id) that townsfolk offer. */
    public static final byte[][] stageQuests = {
            {-4, 0, -4, 1, -4, 8, -5, 2, -5, 3, -5, 9}, {-4, 4}, {-4, 5, -4, 14}, {-4, 6}, {-4, 7}, {-4, 15}, {-4, 10}, {-4, 11, -4, 17}, {-4, 12}, {-4, 16}, {-4, 13}, {-4, 18}, {}, {}, {}, {}, {}, {}, {}, {}, {}};

    /** Odd slots: offset of each stage in mapdata.item.bin; even slots: its length. */
    public static final int[] itemDataOffsets = {316, 0, 316, 316, 316, 632, 316, 948, 316, 1264, 316, 1580, 316, 1896,
            316, 2212, 316, 2528, 316, 2844, 316, 3160, 316, 3476, 316, 3792, 316, 4108, 316, 4424, 316, 4740, 316, 5056,
            316, 5372, 316, 5688, 316, 6004, 316, 6320};

    /** 3-5 the stage 12 effects, 7 and 8 stage 15's changes. */
    public static boolean[] flags = new boolean[9];

    public static final String[] mapNames = {"常山", "村口", "山道", "河边", "密林", "冰洞", "山寨", "小城", "城外", "古庙", "城门", "长坂",
            "火场", "江边", "汉津", "长坂坡", "营地", "荆州", "江陵", "赤壁", "江东"};

    /** True when the point is blocked: outside the map, on a wall tile or in an occupied cell. */
    public static boolean isBlocked(int x, int y, boolean isPlayer) {
        int col = x >> 4;
        int row = y >> 4;
        if (x < 0 || y < 0 || row >= GameMap.tilesHigh || col >= GameMap.tilesWide) {
            return true;
        }
        int tile = GameMap.tileMap[row][col];
        int kind = tile == 0 ? 0 : GameMap.tileTable[((tile - 1) << 1) + 1];
        return kind == 1 || GameMap.overlayMap[row][col] != 0;
    }

    public static boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
        return x >= x1 && x < x2 && y >= y1 && y < y2;
    }

    /** True with the given percent. */
    public static boolean chance(int percent) {
        return Math.abs(Combatant.random.nextInt()) % 100 < percent;
    }

    // ---- Drawing ----

    /** {image, srcX, srcY, width, height[, transform]}; image indexes GameScreen.images. */
    public static final short[][] frames = {
            {0, 0, 0, 16, 16}, {5, 0, 0, 16, 16}, {6, 0, 0, 16, 16}, {7, 0, 0, 16, 16}, {8, 0, 0, 16, 16},
            {19, 0, 0, 16, 16}, {1, 0, 0, 14, 22}, {2, 0, 0, 14, 22}, {3, 0, 0, 16, 20}, {4, 0, 0, 12, 12},
            {9, 0, 0, 10, 10}, {3, 0, 0, 22, 26}};

    /** Poses that play once: the state handlers wait for the timer to come back to 0. */
    private static final int ONE_SHOT = 1 << 4 | 1 << 6 | 1 << 9 | 1 << 13 | 1 << 14 | 1 << 15;

    /** Picks the animation of a set: pose, direction and variant packed into one index. */
    public static int spriteFrame(int set, int pose, int dir, int variant) {
        return pose << 4 | (dir & 3) << 2 | variant & 3;
    }

    /** Variants of a set; every set has four. */
    public static int frameCount(int set) {
        return 4;
    }

    /**
     * Draws one step of an animation centred on x with its foot at y and returns the next timer;
     * a one-shot animation returns 0 after its last step.
     */
    public static int drawSprite(Graphics g, int set, int anim, int x, int y, int timer) {
        int pose = anim >> 4;
        int frame;
        if (set == 0) {
            frame = pose == 15 ? 9 : 6;
        } else if (set < 33) {
            frame = 7;
        } else {
            frame = set == 33 ? 10 : set >= 38 ? 11 : 8;
        }
        short[] f = frames[frame];
        int lift = (ONE_SHOT >> pose & 1) != 0 ? timer & 1 : 0;
        drawFrame(g, GameScreen.images[f[0]], f[1], f[2], f[3], f[4], x - (f[3] >> 1), y + 6 - f[4] - lift * 3, 0, 0);
        int next = timer + 1;
        return next >= 4 ? 0 : next;
    }

    /** Draws a region of a sheet with a MIDP 2 transform; parts outside the sheet are left out. */
    public static void drawFrame(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        if (image == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (transform == 0) {
            g.clipRect(x, y, w, h);
            g.drawImage(image, x - sx, y - sy, 20);
        } else {
            int x0 = Math.max(sx, 0), y0 = Math.max(sy, 0);
            int w0 = Math.min(sx + w, image.getWidth()) - x0, h0 = Math.min(sy + h, image.getHeight()) - y0;
            if (w0 > 0 && h0 > 0) {
                g.drawRegion(image, x0, y0, w0, h0, transform, x, y, 20);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int edge, int fill) {
        g.setColor(edge);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /** Fills a rectangle with a translucent ARGB colour. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /** The value in the radix, upper case, padded on the left to width. */
    public static String formatNumber(int value, int radix, int width, char pad) {
        StringBuffer text = new StringBuffer(Integer.toString(value, radix).toUpperCase());
        while (text.length() < width) {
            text.insert(0, pad);
        }
        return text.toString();
    }
}
