-- XButterfly.db: the game's database, shipped inside assets/btfs.pak (see tools/make_pak.py).
-- Column order follows the TBL classes (TBL reads columns by position).
-- user_version 1 is DBHelper's DATABASE_VERSION, so Android neither creates nor upgrades it.

PRAGMA user_version = 1;

-- data/TBLuser.java (MainBtf.init inserts the dordador_admin row itself)
CREATE TABLE user (
	user_id TEXT,
	user_pwd TEXT,
	token TEXT,
	expire_time TEXT,
	sina_id TEXT,
	sina_pwd TEXT,
	qq_id TEXT,
	qq_pwd TEXT,
	remember_pwd TEXT,
	auto_login TEXT
);

-- data/TBLbtfBasicInfo.java: the species of the handbook
CREATE TABLE templates (
	_id INTEGER PRIMARY KEY,
	class_id INTEGER,
	name TEXT,
	latin_name TEXT,
	description TEXT,
	published TEXT,
	created_at TEXT,
	updated_at TEXT,
	is_done TEXT,
	class_name TEXT,
	area TEXT
);

-- data/TBLcaught.java: the caught butterflies
CREATE TABLE instances (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id TEXT,
	template_id TEXT,
	class_id TEXT,
	name TEXT,
	latin_name TEXT,
	description TEXT,
	released TEXT,
	released_at TEXT,
	created_at TEXT,
	updated_at TEXT,
	class_name TEXT,
	latitude TEXT,
	longitude TEXT,
	caught_area TEXT,
	saw TEXT
);

-- data/TBLsearch_history.java
CREATE TABLE search_history (
	ID INTEGER PRIMARY KEY AUTOINCREMENT,
	word TEXT
);

-- data/TBLxdownload.java, as DBHelper.onCreate makes it
CREATE TABLE xdownload (
	id integer primary key autoincrement,
	download_url varchar(100),
	thread_id INTEGER,
	download_pos INTEGER
);

-- Placeholder species 1..1632, in the 12 families of XC2EMap.mCatagoryMap, 136 species each
-- (class_id is the family's index below); the name carries the sex marker GameBook reads (id%3: 1 male,
-- 2 female); area lists 1 to 4 distinct keys of XC2EMap.mLocationMap, picked from the id.
WITH RECURSIVE
	seq(id) AS (SELECT 1 UNION ALL SELECT id + 1 FROM seq WHERE id < 1632),
	fam(k, cname, genus) AS (VALUES
		(0, '凤蝶科', 'Papilio'), (1, '弄蝶科', 'Hesperia'), (2, '斑蝶科', 'Danaus'),
		(3, '环蝶科', 'Amathusia'), (4, '灰蝶科', 'Lycaena'), (5, '珍蝶科', 'Acraea'),
		(6, '眼蝶科', 'Satyrus'), (7, '粉蝶科', 'Pieris'), (8, '绢蝶科', 'Parnassius'),
		(9, '喙蝶科', 'Libythea'), (10, '岘蝶科', 'Riodina'), (11, '蛱蝶科', 'Nymphalis')),
	prov(k, pname) AS (VALUES
		(0, '北京'), (1, '天津'), (2, '河北'), (3, '山西'), (4, '内蒙古'), (5, '辽宁'),
		(6, '吉林'), (7, '黑龙江'), (8, '上海'), (9, '江苏'), (10, '浙江'), (11, '安徽'),
		(12, '福建'), (13, '江西'), (14, '山东'), (15, '河南'), (16, '湖北'), (17, '湖南'),
		(18, '广东'), (19, '广西'), (20, '海南'), (21, '重庆'), (22, '四川'), (23, '贵州'),
		(24, '云南'), (25, '西藏'), (26, '陕西'), (27, '甘肃'), (28, '青海'), (29, '宁夏'),
		(30, '新疆'), (31, '台湾'), (32, '香港'), (33, '澳门')),
	-- n areas starting at province a, step s (s <= 11, so the 4 picks never wrap onto each other)
	pick(id, f, n, a, s) AS (SELECT id, (id - 1) / 136, 1 + id % 4, (id * 7) % 34, 1 + id % 11 FROM seq)
INSERT INTO templates
SELECT
	p.id,
	p.f,
	'Species ' || p.id || CASE p.id % 3 WHEN 1 THEN ' 雄' WHEN 2 THEN ' 雌' ELSE '' END,
	fam.genus || ' sp. ' || p.id,
	'Placeholder description of species ' || p.id || '.',
	'true',
	'2011-06-01 00:00:00',
	'2011-06-01 00:00:00',
	'true',
	fam.cname,
	(SELECT pname FROM prov WHERE k = p.a)
		|| CASE WHEN p.n > 1 THEN ',' || (SELECT pname FROM prov WHERE k = (p.a + p.s) % 34) ELSE '' END
		|| CASE WHEN p.n > 2 THEN ',' || (SELECT pname FROM prov WHERE k = (p.a + 2 * p.s) % 34) ELSE '' END
		|| CASE WHEN p.n > 3 THEN ',' || (SELECT pname FROM prov WHERE k = (p.a + 3 * p.s) % 34) ELSE '' END
FROM pick p JOIN fam ON fam.k = p.f
ORDER BY p.id;
