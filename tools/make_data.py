#!/usr/bin/env python3
"""Writes the campaign data into src/main/resources: hero.dat, town.dat and map.pac.
Run from the project root: python3 tools/make_data.py

Layouts (big-endian, strings as writeUTF), read by Troop(DataInputStream,block,lord),
Squad(DataInputStream,block) and BattleScreen.loadMap:
  hero.dat  100 x [s16 id][s16 id][UTF name][UTF title][s8 kind=home town][s8 class][s8 attack]
            [s8 defense][s8 loyalty][s8 lord loyalty][s16 0][s16 0][s8 faction if lord else -1]
            [s8 skill][s8 hated faction][4 x (s8 faction, s8 town, s8 join turn, s8 min rank, s8 join town)]
  town.dat  42 x [s16 id][UTF name][4 x (s8 type, s8 troops, s8 owner, s16 x, s16 y,
            4 x (s8 march target, s8 route type, s8 cursor neighbour))]
  map.pac   3 x [s32 byte count][s8 w][s8 h][h rows of w s8 tiles]; map 2 is stored with +1.
Scenario s reads block min(s, 3); scenario 4 (not offered by the menu) reads block 3.
Slot k of the march targets and of the cursor neighbours is a direction: 0 up, 1 right, 2 down, 3 left.
"""
import os, struct

RES = "src/main/resources"

# Factions: BattleScreen.lordGeneralIds order; faction f = position + 1. 14 = 空白 (neutral garrisons).
LORDS = ["刘备", "曹操", "孙权", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒", "董卓", "张角"]
NEUTRAL = 14

# Towns: name, type (0 pass, 1..3 city size), grid x, grid y (one grid unit = 28 px).
TOWNS = [
    ("襄平", 2, 32, 0), ("北平", 2, 28, 1), ("蓟", 2, 24, 2), ("南皮", 2, 24, 5), ("晋阳", 2, 14, 6),
    ("平原", 1, 24, 8), ("邺", 3, 20, 6), ("北海", 2, 28, 8), ("濮阳", 2, 20, 9), ("武威", 2, 3, 8),
    ("天水", 1, 4, 12), ("长安", 3, 8, 12), ("潼关", 0, 11, 12), ("洛阳", 3, 14, 12), ("虎牢关", 0, 17, 12),
    ("陈留", 2, 20, 12), ("小沛", 1, 23, 12), ("下邳", 2, 26, 12), ("许昌", 3, 19, 15), ("宛", 2, 14, 16),
    ("汝南", 2, 20, 18), ("寿春", 3, 24, 16), ("汉中", 2, 8, 16), ("剑阁", 0, 5, 17), ("梓潼", 1, 4, 20),
    ("成都", 3, 4, 23), ("江州", 2, 9, 24), ("永安", 1, 12, 24), ("建宁", 1, 4, 30), ("新野", 1, 14, 19),
    ("襄阳", 3, 14, 22), ("江陵", 2, 15, 25), ("江夏", 2, 20, 24), ("武陵", 1, 15, 28), ("长沙", 2, 20, 28),
    ("零陵", 1, 15, 31), ("桂阳", 1, 20, 31), ("庐江", 2, 24, 20), ("柴桑", 2, 24, 24), ("广陵", 2, 28, 16),
    ("建业", 3, 28, 19), ("吴", 2, 32, 19),
]
UNIT, ORIGIN = 28, 16

# Routes (same in every scenario): town, town, route type (0 field, 1 river, 2 mountain).
ROUTES = """
襄平 北平 0   北平 蓟 0     蓟 南皮 0     南皮 平原 0   南皮 邺 0     晋阳 邺 2     晋阳 洛阳 2
平原 濮阳 0   平原 北海 0   邺 濮阳 1     北海 下邳 0   濮阳 陈留 1   武威 天水 2   天水 长安 0
长安 潼关 2   长安 汉中 2   潼关 洛阳 2   洛阳 虎牢关 2 洛阳 宛 0     虎牢关 陈留 2 陈留 小沛 0
陈留 许昌 0   小沛 下邳 0   小沛 寿春 0   下邳 广陵 0   许昌 宛 0     许昌 汝南 0   宛 新野 0
汝南 新野 0   汝南 寿春 0   汝南 江夏 0   寿春 广陵 0   寿春 庐江 0   汉中 剑阁 2   剑阁 梓潼 2
梓潼 成都 0   成都 江州 1   成都 建宁 2   江州 永安 1   永安 江陵 1   新野 襄阳 0   襄阳 江陵 1
江陵 江夏 1   江陵 武陵 1   江夏 柴桑 1   江夏 长沙 1   武陵 长沙 0   武陵 零陵 0   长沙 桂阳 0
零陵 桂阳 0   庐江 柴桑 1   庐江 建业 1   广陵 建业 1   建业 吴 0
"""

# Generals, record i = general i (General.java biographyTable order). Columns: name, title
# (General.java nameTable, except 孙权's), class (0 warrior, 1 captain, 2 strategist, 3 official,
# 4 lady), attack 1..20, defense 1..10, loyalty 0..10, skill 0..21, hated faction, home town.
# Lords are ids 23,24,25,28,26,22,27,8,35,39,43,92,85 (see LORD_EXTRA) and use class 0, 1 or 3.
GENERALS = [
    ("关羽", "云长", 0, 18, 7, 10, 8, -1, "晋阳"), ("张飞", "翼德", 0, 18, 3, 10, 2, -1, "蓟"),
    ("赵云", "子龙", 0, 17, 6, 10, 12, -1, "南皮"), ("夏侯惇", "元让", 0, 15, 5, 10, 1, -1, "小沛"),
    ("太史慈", "子义", 1, 15, 5, 8, 1, -1, "北海"), ("马超", "孟起", 0, 18, 4, 7, 16, 2, "武威"),
    ("黄忠", "汉升", 1, 16, 5, 9, 5, -1, "宛"), ("姜维", "伯约", 0, 14, 9, 9, 6, -1, "天水"),
    ("吕布", "奉先", 0, 20, 3, 10, 2, -1, "晋阳"), ("张辽", "文远", 0, 16, 7, 9, 10, -1, "晋阳"),
    ("文丑", "文丑", 0, 15, 2, 7, 1, -1, "邺"), ("颜良", "颜良", 0, 15, 2, 7, 2, -1, "邺"),
    ("魏延", "文长", 0, 15, 5, 5, 14, -1, "新野"), ("周瑜", "公瑾", 2, 9, 10, 9, 4, -1, "庐江"),
    ("韩遂", "文约", 1, 11, 6, 4, 9, -1, "武威"), ("诸葛亮", "孔明", 2, 6, 10, 10, 18, -1, "襄阳"),
    ("司马懿", "仲达", 2, 7, 10, 6, 18, -1, "洛阳"), ("陆逊", "伯言", 2, 8, 10, 9, 7, -1, "吴"),
    ("郭嘉", "奉孝", 2, 4, 10, 9, 19, -1, "许昌"), ("陈宫", "公台", 2, 5, 9, 7, 20, -1, "濮阳"),
    ("张松", "永年", 3, 3, 8, 4, 0, -1, "成都"), ("法正", "孝直", 2, 5, 9, 7, 21, -1, "长安"),
    ("马腾", "寿成", 0, 14, 5, 10, 9, -1, "武威"), ("刘备", "玄德", 1, 12, 8, 10, 19, -1, "蓟"),
    ("曹操", "孟德", 0, 14, 10, 10, 18, -1, "小沛"), ("孙权", "仲谋", 1, 11, 9, 10, 3, -1, "吴"),
    ("袁绍", "本初", 1, 11, 6, 10, 15, -1, "汝南"), ("刘璋", "季玉", 3, 5, 5, 10, 9, -1, "成都"),
    ("孙策", "伯符", 0, 17, 6, 10, 2, -1, "吴"), ("典韦", "典韦", 0, 18, 2, 10, 1, -1, "陈留"),
    ("荀彧", "文若", 3, 3, 10, 9, 20, -1, "许昌"), ("田丰", "元皓", 2, 4, 10, 9, 19, -1, "邺"),
    ("糜竺", "子远", 3, 4, 7, 10, 0, -1, "下邳"), ("庞德", "令明", 0, 16, 4, 10, 16, 1, "天水"),
    ("高顺", "高顺", 1, 14, 6, 10, 15, -1, "下邳"), ("刘表", "景升", 3, 6, 8, 10, 20, -1, "襄阳"),
    ("黄祖", "黄祖", 1, 9, 4, 6, 3, -1, "江夏"), ("蔡瑁", "德珪", 1, 9, 6, 4, 4, -1, "襄阳"),
    ("蒯越", "异度", 3, 3, 9, 5, 0, -1, "襄阳"), ("袁术", "公路", 3, 8, 4, 10, 16, 5, "汝南"),
    ("纪灵", "紀灵", 0, 13, 3, 8, 1, -1, "寿春"), ("雷薄", "雷薄", 1, 8, 2, 4, 0, -1, "寿春"),
    ("陈兰", "陳兰", 1, 8, 2, 4, 0, -1, "庐江"), ("公孙瓒", "伯珪", 0, 14, 5, 10, 1, -1, "北平"),
    ("严纲", "薛钢", 1, 9, 3, 8, 0, -1, "北平"), ("李催", "李催", 0, 11, 2, 3, 0, -1, "武威"),
    ("郭汜", "郭汜", 0, 11, 2, 3, 0, -1, "武威"), ("张鲁", "公祺", 3, 5, 7, 8, 9, -1, "汉中"),
    ("阎圃", "阎圃", 3, 3, 8, 8, 0, -1, "汉中"), ("张济", "张肃", 1, 10, 3, 6, 0, -1, "武威"),
    ("胡车儿", "胡车儿", 0, 12, 2, 7, 11, -1, "宛"), ("贾诩", "文和", 2, 5, 10, 6, 19, -1, "武威"),
    ("庞统", "士元", 2, 5, 10, 8, 21, -1, "襄阳"), ("张绣", "俊义", 0, 13, 4, 6, 1, -1, "宛"),
    ("徐晃", "公明", 0, 15, 6, 9, 5, -1, "晋阳"), ("鲁肃", "子敬", 2, 6, 9, 10, 20, -1, "广陵"),
    ("诸葛瑾", "子瑜", 3, 4, 8, 10, 0, -1, "北海"), ("甘宁", "兴霸", 0, 16, 4, 8, 16, 9, "江州"),
    ("周泰", "幼平", 1, 14, 3, 10, 3, -1, "寿春"), ("张任", "张任", 1, 13, 7, 10, 14, -1, "成都"),
    ("冷苞", "冷苞", 1, 9, 3, 5, 0, -1, "梓潼"), ("夏侯渊", "妙才", 1, 15, 4, 10, 2, -1, "小沛"),
    ("乐进", "文谦", 0, 13, 4, 9, 12, -1, "濮阳"), ("许褚", "仲康", 0, 18, 2, 10, 10, -1, "小沛"),
    ("程昱", "仲德", 2, 5, 9, 9, 19, -1, "濮阳"), ("吕蒙", "子明", 1, 13, 8, 9, 8, -1, "汝南"),
    ("黄盖", "公覆", 1, 12, 5, 10, 4, -1, "零陵"), ("凌统", "公绩", 0, 13, 4, 9, 3, -1, "吴"),
    ("伊籍", "机伯", 3, 3, 7, 9, 0, -1, "襄阳"), ("严颜", "严颜", 1, 13, 5, 9, 9, -1, "江州"),
    ("马岱", "马岱", 0, 13, 5, 10, 5, -1, "武威"), ("邢道荣", "刑道荣", 0, 10, 1, 5, 0, -1, "零陵"),
    ("公孙康", "公孙康", 0, 9, 5, 5, 9, -1, "襄平"), ("孟获", "孟获", 0, 15, 2, 4, 9, -1, "建宁"),
    ("祝融", "祝融", 4, 13, 3, 8, 13, -1, "建宁"), ("朵思王", "朵思王", 3, 8, 4, 5, 9, -1, "建宁"),
    ("阿会喃", "阿会喃", 1, 9, 2, 5, 0, -1, "建宁"), ("于禁", "文则", 1, 13, 6, 8, 15, -1, "北海"),
    ("木鹿王", "木鹿王", 3, 10, 3, 5, 11, -1, "建宁"), ("兀突骨", "兀突骨", 0, 16, 1, 6, 12, -1, "建宁"),
    ("马谡", "幼常", 2, 5, 8, 8, 0, -1, "襄阳"), ("马良", "季常", 3, 4, 9, 10, 20, -1, "襄阳"),
    ("徐庶", "元直", 2, 7, 9, 9, 19, -1, "许昌"), ("邓艾", "士载", 2, 12, 9, 8, 6, -1, "新野"),
    ("曹真", "子丹", 1, 12, 6, 10, 11, -1, "小沛"), ("张角", "张角", 3, 8, 10, 10, 21, -1, "邺"),
    ("张梁", "张梁", 1, 10, 4, 10, 12, -1, "邺"), ("张宝", "张宝", 3, 9, 6, 10, 13, -1, "邺"),
    ("于吉", "于吉", 3, 2, 9, 5, 0, -1, "吴"), ("华佗", "元化", 3, 2, 9, 7, 17, -1, "小沛"),
    ("皇甫嵩", "义真", 1, 14, 7, 10, 15, -1, "长安"), ("何进", "遂高", 1, 6, 3, 6, 0, -1, "宛"),
    ("董卓", "仲颖", 1, 13, 5, 10, 16, 5, "天水"), ("卑弥呼", "卑弥呼", 4, 3, 8, 6, 0, -1, "襄平"),
    ("貂蝉", "貂禅", 4, 4, 8, 8, 20, -1, "洛阳"), ("大乔", "大乔", 4, 2, 6, 9, 0, -1, "庐江"),
    ("小乔", "小乔", 4, 2, 7, 9, 19, -1, "庐江"), ("孙尚香", "孙尚香", 4, 10, 4, 7, 1, -1, "吴"),
    ("司马徽", "德操", 3, 1, 10, 8, 19, -1, "襄阳"), ("献帝", "献帝", 3, 1, 6, 5, 0, -1, "洛阳"),
]
# Lord loyalty (baseLoyalty): shown as 忠诚 for a lord and becomes his loyalty if he falls.
LORD_EXTRA = {"刘备": 8, "曹操": 6, "孙权": 7, "孙策": 6, "袁绍": 4, "马腾": 7, "刘璋": 5,
              "吕布": 1, "刘表": 5, "袁术": 2, "公孙瓒": 5, "董卓": 1, "张角": 3}

# Scenarios: one line per town held at start: town, owner (a lord's name, 空白 for neutral
# garrisons), generic troops, generals stationed there. Towns not listed are empty and unowned.
# JOIN: general, turn, minimum town rank, town: a free general who joins the owner of that town
# once turn >= value and rank >= minimum; turn 99 = a waiting general (30% chance a turn).
# Every other general is absent from the scenario.
SCENARIOS = [
    ("""新手入门: 刘备, 曹操 and 孙权 around 荆州
江陵 刘备 1 刘备 关羽 张飞         襄阳 刘备 2 赵云 诸葛亮         新野 刘备 0 徐庶
江夏 刘备 1 黄忠 魏延              许昌 曹操 1 曹操 典韦 郭嘉       宛 曹操 1 夏侯惇
洛阳 曹操 2 夏侯渊 许褚            陈留 曹操 1 张辽                 寿春 曹操 2 于禁 乐进
汝南 曹操 1 徐晃                   建业 孙权 1 孙权 周瑜 甘宁       吴 孙权 1 鲁肃 周泰
庐江 孙权 1 黄盖 凌统              柴桑 孙权 1 吕蒙 太史慈""",
     "庞统 99 1 江陵, 陆逊 3 2 吴, 马良 2 1 襄阳, 司马懿 5 2 洛阳, 孙尚香 4 1 吴"),
    ("""群雄割据: seven lords, with 刘表 and 公孙瓒 as rivals
小沛 刘备 0 刘备 关羽 张飞         汝南 刘备 1 赵云 糜竺            许昌 曹操 0 曹操 典韦 荀彧 郭嘉
陈留 曹操 1 夏侯惇 夏侯渊          濮阳 曹操 1 许褚 程昱            洛阳 曹操 2 乐进 于禁
虎牢关 曹操 1                      建业 孙权 1 孙权 周瑜 鲁肃       吴 孙权 1 周泰 黄盖
庐江 孙权 1 太史慈 凌统            广陵 孙权 1 吕蒙                 邺 袁绍 0 袁绍 田丰 文丑 颜良
南皮 袁绍 1                        平原 袁绍 1                      晋阳 袁绍 1
武威 马腾 1 马腾 马超 马岱         天水 马腾 0 韩遂 庞德            成都 刘璋 1 刘璋 张松 法正
梓潼 刘璋 0 张任 冷苞              江州 刘璋 1 严颜                 剑阁 刘璋 1
永安 刘璋 1                        下邳 吕布 0 吕布 陈宫 高顺 张辽  北海 吕布 1
襄阳 刘表 1 刘表 蔡瑁 蒯越         江陵 刘表 1 伊籍                 江夏 刘表 1 黄祖 甘宁
长沙 刘表 1 黄忠                   新野 刘表 1                      北平 公孙瓒 1 公孙瓒 严纲
蓟 公孙瓒 1                        长安 空白 2 李催 郭汜            宛 空白 1 张绣 贾诩 胡车儿
汉中 空白 1 张鲁 阎圃              建宁 空白 0 孟获 祝融            襄平 空白 1 公孙康""",
     """诸葛亮 8 3 新野, 徐庶 99 1 新野, 庞统 10 2 江陵, 司马徽 99 1 襄阳, 华佗 99 1 小沛,
     陆逊 5 2 吴, 司马懿 12 3 洛阳, 徐晃 3 1 洛阳, 貂蝉 99 1 下邳, 大乔 2 1 吴, 小乔 3 1 吴,
     孙尚香 4 1 吴, 姜维 15 3 天水, 马良 6 2 襄阳, 马谡 8 2 襄阳, 诸葛瑾 4 1 吴, 邓艾 20 3 新野,
     曹真 6 2 许昌, 魏延 5 1 长沙"""),
    ("""中原争霸: ten lords about 197
小沛 刘备 0 刘备 关羽 张飞 糜竺    许昌 曹操 0 曹操 典韦 荀彧 郭嘉  陈留 曹操 1 夏侯惇 程昱
濮阳 曹操 1 夏侯渊 乐进            洛阳 曹操 1 许褚 于禁 献帝       虎牢关 曹操 1
吴 孙策 0 孙策 周瑜 太史慈 黄盖    建业 孙策 1 周泰 鲁肃            邺 袁绍 0 袁绍 田丰 文丑 颜良
南皮 袁绍 1                        平原 袁绍 1                      晋阳 袁绍 1
北海 袁绍 1                        武威 马腾 0 马腾 马超 马岱 韩遂  天水 马腾 0 庞德
成都 刘璋 1 刘璋 张松 法正         梓潼 刘璋 0 张任 冷苞            江州 刘璋 1 严颜
永安 刘璋 1                        剑阁 刘璋 1                      下邳 吕布 0 吕布 陈宫 高顺 张辽
广陵 吕布 1                        襄阳 刘表 1 刘表 蔡瑁 蒯越       江陵 刘表 1 伊籍
江夏 刘表 1 黄祖 甘宁              长沙 刘表 1 黄忠                 新野 刘表 1
寿春 袁术 0 袁术 纪灵 雷薄 陈兰    汝南 袁术 2                      庐江 袁术 1
北平 公孙瓒 1 公孙瓒 赵云 严纲     蓟 公孙瓒 1                      长安 空白 1 李催 郭汜 张济
宛 空白 1 张绣 贾诩 胡车儿         汉中 空白 1 张鲁 阎圃            建宁 空白 0 孟获 祝融 朵思王
襄平 空白 1 公孙康""",
     """诸葛亮 8 3 新野, 徐庶 99 1 新野, 庞统 10 2 江陵, 司马徽 99 1 襄阳, 华佗 99 1 小沛,
     陆逊 6 2 吴, 司马懿 12 3 洛阳, 徐晃 2 1 洛阳, 貂蝉 99 1 下邳, 大乔 2 1 吴, 小乔 3 1 吴,
     孙尚香 5 1 吴, 吕蒙 3 1 建业, 凌统 6 1 建业, 诸葛瑾 4 1 吴, 魏延 5 1 长沙, 于吉 99 1 吴,
     马良 6 2 襄阳, 马谡 8 2 襄阳, 姜维 15 3 天水, 邓艾 20 3 新野, 曹真 6 2 许昌"""),
    ("""赤壁之战: 208, 曹操 holds the north and 荆州 (scenario 4 reuses this block)
江夏 刘备 0 刘备 诸葛亮 关羽 张飞  长沙 刘备 0 赵云 马良 伊籍      襄阳 曹操 0 曹操 司马懿 蔡瑁 蒯越
江陵 曹操 1 夏侯惇 曹真            新野 曹操 0 许褚                 宛 曹操 0 夏侯渊 张绣 胡车儿
许昌 曹操 0 荀彧 程昱 献帝 徐庶    洛阳 曹操 2 乐进                 陈留 曹操 1
濮阳 曹操 1                        寿春 曹操 1 张辽 于禁            邺 曹操 1 徐晃 贾诩
南皮 曹操 1                        平原 曹操 1                      晋阳 曹操 1
北海 曹操 1                        蓟 曹操 1                        北平 曹操 1
小沛 曹操 1                        下邳 曹操 2                      汝南 曹操 1
虎牢关 曹操 1                      潼关 曹操 1                      长安 曹操 2
柴桑 孙权 0 孙权 周瑜 鲁肃 黄盖    建业 孙权 1 诸葛瑾 周泰          吴 孙权 1 孙尚香 大乔 小乔
庐江 孙权 1 吕蒙 甘宁              广陵 孙权 1 凌统 陆逊            武威 马腾 0 马腾 马超 马岱 庞德
天水 马腾 0 韩遂                   成都 刘璋 1 刘璋 张松 法正       梓潼 刘璋 0 张任 冷苞
江州 刘璋 1 严颜                   永安 刘璋 1                      剑阁 刘璋 1
汉中 空白 1 张鲁 阎圃              建宁 空白 0 孟获 祝融 朵思王     襄平 空白 1 公孙康
武陵 空白 1                        零陵 空白 0 邢道荣               桂阳 空白 1""",
     """黄忠 3 1 长沙, 魏延 3 1 长沙, 庞统 6 2 长沙, 马谡 2 1 江夏, 华佗 99 1 建业,
     司马徽 99 1 襄阳, 姜维 15 3 天水, 邓艾 20 3 新野, 于吉 99 1 吴"""),
]
# Rosters offered by ScenarioMenu.rosterByScenario for scenarios 0..3 (general ids of lords).
ROSTERS = [[23, 24, 25], [23, 24, 25, 26, 22, 27, 8], [23, 24, 28, 26, 22, 27, 8, 35, 39, 43],
           [23, 24, 25, 22, 27]]
LORD_IDS = [23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85]

def main():
    tidx = {t[0]: i for i, t in enumerate(TOWNS)}
    gidx = {g[0]: i for i, g in enumerate(GENERALS)}
    pos = [(ORIGIN + x * UNIT, ORIGIN + y * UNIT) for _, _, x, y in TOWNS]
    assert len(TOWNS) == 42 and len(GENERALS) == 100 and len(set(tidx)) == 42 and len(set(gidx)) == 100
    faction_of = {gidx[LORDS[f]]: f + 1 for f in range(13)}
    assert sorted(faction_of) == sorted(LORD_IDS) and all(LORD_IDS[f - 1] == g for g, f in faction_of.items())

    # Marches: each neighbour sits in the slot of its direction (dominant axis), so it is unique.
    def direction(a, b):
        dx, dy = pos[b][0] - pos[a][0], pos[b][1] - pos[a][1]
        assert abs(dx) != abs(dy), (TOWNS[a][0], TOWNS[b][0])
        return (2 if dy > 0 else 0) if abs(dy) > abs(dx) else (1 if dx > 0 else 3)
    march = [[-1] * 4 for _ in range(42)]
    route = [[0] * 4 for _ in range(42)]
    r = ROUTES.split()
    for a, b, kind in zip(r[0::3], r[1::3], r[2::3]):
        a, b = tidx[a], tidx[b]
        for s, t in ((a, b), (b, a)):
            d = direction(s, t)
            assert march[s][d] == -1, ("two routes one way", TOWNS[s][0])
            march[s][d], route[s][d] = t, int(kind)
    # Cursor: the route in that direction, else the nearest town whose dominant direction it is.
    cursor = [[-1] * 4 for _ in range(42)]
    for a in range(42):
        for d in range(4):
            if march[a][d] != -1:
                cursor[a][d] = march[a][d]
                continue
            best = None
            for b in range(42):
                if b != a and abs(pos[b][0] - pos[a][0]) != abs(pos[b][1] - pos[a][1]) and direction(a, b) == d:
                    dist = abs(pos[b][0] - pos[a][0]) + abs(pos[b][1] - pos[a][1])
                    if best is None or dist < best[0]:
                        best = (dist, b)
            cursor[a][d] = best[1] if best else -1

    # Scenario blocks.
    heroes = [[(-1, -1, -1, -1, -1)] * 4 for _ in range(100)]
    towns = [[None] * 4 for _ in range(42)]
    for s, (table, joins) in enumerate(SCENARIOS):
        words = table.split("\n", 1)[1].split()
        rows, owner_of, troops = [], [0] * 42, [0] * 42
        i = 0
        while i < len(words):
            t, own, cmd = tidx[words[i]], words[i + 1], int(words[i + 2])
            i += 3
            gens = []
            while i < len(words) and words[i] not in tidx:
                gens.append(gidx[words[i]])
                i += 1
            owner = NEUTRAL if own == "空白" else LORDS.index(own) + 1
            assert owner_of[t] == 0, ("town listed twice", s, TOWNS[t][0])
            owner_of[t], troops[t] = owner, cmd
            cap = 1 if TOWNS[t][1] == 0 else 4
            assert 0 < len(gens) + cmd <= cap, ("town size", s, TOWNS[t][0])
            for g in gens:
                assert heroes[g][s][0] == -1, ("general twice", s, GENERALS[g][0])
                assert g not in faction_of or faction_of[g] == owner, ("lord in a rival town", s)
                heroes[g][s] = (owner, t, -1, -1, -1)
        for item in joins.split(","):
            name, turn, rank, town = item.split()
            g = gidx[name]
            assert heroes[g][s][0] == -1 and g not in faction_of
            heroes[g][s] = (0, -1, int(turn), int(rank), tidx[town])
        assert sum(troops) <= 128
        for t in range(42):
            towns[t][s] = (TOWNS[t][1], troops[t], owner_of[t], pos[t][0], pos[t][1])
        # Every faction that holds a town has its lord in one of its towns, and every lord
        # present heads his own faction; a lord offered in the roster is present.
        for f in set(owner_of) - {0, NEUTRAL}:
            lord = LORD_IDS[f - 1]
            assert heroes[lord][s][0] == f and owner_of[heroes[lord][s][1]] == f, ("lordless", s, f)
        for lord in LORD_IDS:
            assert heroes[lord][s][0] in (-1, faction_of[lord])
        for lord in ROSTERS[s]:
            assert heroes[lord][s][0] == faction_of[lord]
        # Rivals meet: every faction borders another faction's town.
        for f in set(owner_of) - {0, NEUTRAL}:
            assert any(owner_of[t] == f and owner_of[n] not in (0, f) for t in range(42) for n in march[t] if n != -1)

    # eliminateOwner looks at the town index +-1 of a pass.
    passes = [t for t in range(42) if TOWNS[t][1] == 0]
    assert all(0 < t < 41 and TOWNS[t - 1][1] and TOWNS[t + 1][1] for t in passes)

    os.makedirs(RES, exist_ok=True)

    def utf(s):
        b = s.encode("utf-8")
        return struct.pack(">H", len(b)) + b
    out = b""
    for i, (name, title, cls, atk, dfn, loy, skill, hate, home) in enumerate(GENERALS):
        lord = i in faction_of
        assert 1 <= atk <= 20 and 1 <= dfn <= 10 and 0 <= loy <= 10 and 0 <= skill <= 21
        assert cls in ((0, 1, 3) if lord else (0, 1, 2, 3, 4)) and (hate == -1 or 1 <= hate <= 13)
        assert (skill == 16) == (hate != -1)
        if lord:
            name = LORDS[faction_of[i] - 1]
        pend = LORD_EXTRA[name] if lord else loy
        out += struct.pack(">hh", i, i) + utf(name) + utf(title)
        out += struct.pack(">6bhh3b", tidx[home], cls, atk, dfn, loy, pend, 0, 0,
                           faction_of[i] if lord else -1, skill, hate)
        for s in range(4):
            out += struct.pack(">5b", *heroes[i][s])
    open(os.path.join(RES, "hero.dat"), "wb").write(out)

    out = b""
    for t, (name, _, _, _) in enumerate(TOWNS):
        out += struct.pack(">h", t) + utf(name)
        for s in range(4):
            out += struct.pack(">3bhh", *towns[t][s])
            for k in range(4):
                out += struct.pack(">3b", march[t][k], route[t][k], cursor[t][k])
    open(os.path.join(RES, "town.dat"), "wb").write(out)

    # One plain map, written three times; the third copy is stored +1 (loadMap subtracts 1).
    w = (max(p[0] for p in pos) + 24 + 12 * 3) // 12 + 1
    h = (max(p[1] for p in pos) + 24 + 12 * 2) // 12 + 1
    assert 15 <= w <= 127 and 15 <= h <= 127
    tiles = [[0] * w for _ in range(h)]  # the tileset is one flat colour: a plain map
    out = b""
    for m in range(3):
        body = bytes([w, h]) + bytes(v + (1 if m == 2 else 0) for row in tiles for v in row)
        out += struct.pack(">i", len(body)) + body
    open(os.path.join(RES, "map.pac"), "wb").write(out)
    print("hero.dat, town.dat, map.pac written: map %dx%d tiles" % (w, h))


if __name__ == "__main__":
    main()
