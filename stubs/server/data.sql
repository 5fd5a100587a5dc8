-- Guide data for the guide server stand-in (stubs/server/server.py).
-- server.py runs this script into a fresh SQLite file (data.sqlite) at start.
-- Placeholders, filled in by server.py before the script runs (inside quoted strings only):
--   {BASE}           the server's own base URL, e.g. http://127.0.0.1:8765
--   {DAY+N HH:MM}    local date today+N (or {DAY-N HH:MM}) at HH:MM, as yyyy-MM-dd'T'HH:mm:ssZ
--   {EARLIER_TODAY}  today, two hours before the build time (not before 00:00)
-- Tables and columns are exactly those DatabaseHelper reads. Object geom is Esri JSON with
-- x = latitude, y = longitude; route geom holds paths of [latitude,longitude] pairs (wkid 900913),
-- written compactly, each number as Java's Double.toString prints it, all numbers of a path distinct.

CREATE TABLE languages (
  id INTEGER PRIMARY KEY,
  iso TEXT NOT NULL,
  is_default INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE object_types (
  id INTEGER PRIMARY KEY,
  code TEXT NOT NULL
);
CREATE TABLE categories (
  id INTEGER PRIMARY KEY,
  parent_id INTEGER NOT NULL DEFAULT 0,          -- 0 = top level
  is_event_category INTEGER NOT NULL DEFAULT 0,  -- 1 = event category, 0 = POI category
  display_order INTEGER NOT NULL DEFAULT 0,
  icon TEXT
);
CREATE TABLE category_languages (
  category_id INTEGER NOT NULL REFERENCES categories(id),
  language_id INTEGER NOT NULL REFERENCES languages(id),
  name TEXT,
  PRIMARY KEY (category_id, language_id)
);
CREATE TABLE objects (
  id INTEGER PRIMARY KEY,
  object_type_id INTEGER NOT NULL REFERENCES object_types(id),
  category_id INTEGER REFERENCES categories(id),
  is_must_see INTEGER NOT NULL DEFAULT 0,
  address TEXT,
  open_datetime TEXT,
  info_fields TEXT,   -- JSON: {"phone":..,"email":..,"www":..}
  geom TEXT           -- Esri JSON point
);
CREATE TABLE object_languages (
  object_id INTEGER NOT NULL REFERENCES objects(id),
  language_id INTEGER NOT NULL REFERENCES languages(id),
  name TEXT,
  description TEXT,
  PRIMARY KEY (object_id, language_id)
);
CREATE TABLE object_images (
  object_id INTEGER NOT NULL REFERENCES objects(id),
  filename TEXT NOT NULL,
  display_order INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE object_audios (
  object_id INTEGER NOT NULL REFERENCES objects(id),
  language_id INTEGER NOT NULL REFERENCES languages(id),
  filename TEXT NOT NULL,
  PRIMARY KEY (object_id, language_id)
);
CREATE TABLE routes (
  id INTEGER PRIMARY KEY,
  line_color TEXT,            -- RRGGBB or AARRGGBB
  distance INTEGER,           -- metres
  travel_time_hours INTEGER,
  travel_time_minutes INTEGER,
  geom TEXT                   -- Esri JSON polyline
);
CREATE TABLE route_languages (
  route_id INTEGER NOT NULL REFERENCES routes(id),
  language_id INTEGER NOT NULL REFERENCES languages(id),
  name TEXT,
  description TEXT,
  PRIMARY KEY (route_id, language_id)
);
CREATE TABLE route_objects (
  route_id INTEGER NOT NULL REFERENCES routes(id),
  object_id INTEGER NOT NULL REFERENCES objects(id),
  display_order INTEGER NOT NULL,
  PRIMARY KEY (route_id, object_id)
);
CREATE TABLE route_images (
  route_id INTEGER NOT NULL REFERENCES routes(id),
  filename TEXT NOT NULL,
  display_order INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE general_texts (
  id INTEGER PRIMARY KEY,
  code TEXT NOT NULL          -- general_data | operative_data
);
CREATE TABLE general_text_languages (
  general_text_id INTEGER NOT NULL REFERENCES general_texts(id),
  language_id INTEGER NOT NULL REFERENCES languages(id),
  content TEXT,               -- JSON
  PRIMARY KEY (general_text_id, language_id)
);
CREATE TABLE general_text_images (
  filename TEXT NOT NULL
);

-- Languages: English is the default (texts missing in Ukrainian fall back to it).
INSERT INTO languages (id, iso, is_default) VALUES
  (1, 'en', 1),
  (2, 'uk', 0);

INSERT INTO object_types (id, code) VALUES
  (1, 'spot'),
  (2, 'event'),
  (3, 'poi');

-- Categories. POI: 1 Food & drink > 2 Cafés (child), 3 Museums. Events: 4 Concerts > 6 Jazz (child), 5 Exhibitions.
INSERT INTO categories (id, parent_id, is_event_category, display_order, icon) VALUES
  (1, 0, 0, 1, '{BASE}/res/cat_food.png'),
  (2, 1, 0, 2, '{BASE}/res/cat_cafe.png'),
  (3, 0, 0, 3, '{BASE}/res/cat_museum.png'),
  (4, 0, 1, 1, '{BASE}/res/cat_concert.png'),
  (5, 0, 1, 2, '{BASE}/res/cat_exhibition.png'),
  (6, 4, 1, 3, '{BASE}/res/cat_jazz.png');

INSERT INTO category_languages (category_id, language_id, name) VALUES
  (1, 1, 'Food & drink'),   (1, 2, 'Їжа та напої'),
  (2, 1, 'Cafés'),          (2, 2, 'Кав''ярні'),
  (3, 1, 'Museums'),        (3, 2, 'Музеї'),
  (4, 1, 'Concerts'),       (4, 2, 'Концерти'),
  (5, 1, 'Exhibitions'),    (5, 2, 'Виставки'),
  (6, 1, 'Jazz');           -- no Ukrainian name: falls back to English

-- Spots (ids 1-5)
INSERT INTO objects (id, object_type_id, category_id, is_must_see, address, open_datetime, info_fields, geom) VALUES
  (1, 1, NULL, 1, 'Rynok Square 4, Ivano-Frankivsk', NULL,
      '{"phone":"+380342552000","email":"cityhall@example.org","www":"www.example.org/town-hall"}',
      '{"x":48.9226,"y":24.7111,"spatialReference":{"wkid":4326}}'),
  (2, 1, NULL, 1, 'Sheptytskoho Square 22, Ivano-Frankivsk', NULL,
      '{"www":"https://www.example.org/cathedral"}',
      '{"x":48.9213,"y":24.7083,"spatialReference":{"wkid":4326}}'),
  (3, 1, NULL, 0, 'Sheptytskoho Square 8, Ivano-Frankivsk', NULL,
      '{"phone":"+380342752131","email":"artmuseum@example.org"}',
      '{"x":48.9237,"y":24.7124,"spatialReference":{"wkid":4326}}'),
  (4, 1, NULL, 0, 'Hetmana Mazepy St 1, Ivano-Frankivsk', NULL,
      '{}',
      '{"x":48.9187,"y":24.7056,"spatialReference":{"wkid":4326}}'),
  (5, 1, NULL, 1, 'Chornovola St 100, Ivano-Frankivsk', NULL,
      '{}',
      '{"x":48.9085,"y":24.7023,"spatialReference":{"wkid":4326}}');

INSERT INTO object_languages (object_id, language_id, name, description) VALUES
  (1, 1, 'Town Hall', 'The Town Hall stands in the middle of Rynok Square. Its tower gives a view over the old town and the Carpathians.'),
  (1, 2, 'Ратуша', 'Ратуша стоїть посеред площі Ринок. З її вежі видно старе місто та Карпати.'),
  (2, 1, 'Cathedral of the Holy Resurrection', 'A baroque church of the 18th century, built as a Jesuit church.'),
  (2, 2, 'Собор Святого Воскресіння', 'Барокова церква XVIII століття, збудована як єзуїтський костел.'),
  (3, 1, 'Art Museum', 'The regional art museum in the oldest building of the city, the former parish church.'),
  (3, 2, 'Художній музей', 'Обласний художній музей у найстарішій будівлі міста, колишньому парафіяльному костелі.'),
  (4, 1, 'Potocki Palace', 'The residence of the Potocki family, founders of the city.'),
  (4, 2, 'Палац Потоцьких', 'Резиденція родини Потоцьких, засновників міста.'),
  (5, 1, 'City Lake', 'An artificial lake with a park, walking paths and boat rentals.');
  -- City Lake has no Ukrainian text: falls back to English

-- Events (ids 11-14); dates computed at build time
INSERT INTO objects (id, object_type_id, category_id, is_must_see, address, open_datetime, info_fields, geom) VALUES
  (11, 2, 4, 0, 'Rynok Square, Ivano-Frankivsk', '{EARLIER_TODAY}',
      '{"phone":"+380342500111","email":"tickets@example.org","www":"www.example.org/concerts"}',
      '{"x":48.9229,"y":24.7118,"spatialReference":{"wkid":4326}}'),
  (12, 2, 6, 0, 'Nezalezhnosti St 9, Ivano-Frankivsk', '{DAY+1 19:00}',
      '{"www":"www.example.org/jazz"}',
      '{"x":48.9221,"y":24.7135,"spatialReference":{"wkid":4326}}'),
  (13, 2, 5, 1, 'Sheptytskoho Square 8, Ivano-Frankivsk', '{DAY+7 10:00}',
      '{"phone":"+380342752131"}',
      '{"x":48.9236,"y":24.7126,"spatialReference":{"wkid":4326}}'),
  (14, 2, 4, 0, 'Vicheva Square, Ivano-Frankivsk', '{DAY-3 18:00}',
      '{}',
      '{"x":48.9205,"y":24.7102,"spatialReference":{"wkid":4326}}');

INSERT INTO object_languages (object_id, language_id, name, description) VALUES
  (11, 1, 'Brass band on Rynok Square', 'The city brass band plays in front of the Town Hall.'),
  (11, 2, 'Духовий оркестр на площі Ринок', 'Міський духовий оркестр грає перед Ратушею.'),
  (12, 1, 'Jazz evening', 'Local jazz trio at the Nezalezhnosti street stage.'),
  (12, 2, 'Джазовий вечір', 'Місцеве джазове тріо на сцені вулиці Незалежності.'),
  (13, 1, 'Carpathian painters exhibition', 'Landscapes of the Carpathians by regional painters.'),
  (14, 1, 'Choir concert', 'A concert that has already taken place.'),
  (14, 2, 'Концерт хору', 'Концерт, який уже відбувся.');
  -- event 13 has no Ukrainian text: falls back to English

-- POIs (ids 21-24)
INSERT INTO objects (id, object_type_id, category_id, is_must_see, address, open_datetime, info_fields, geom) VALUES
  (21, 3, 1, 0, 'Nezalezhnosti St 5, Ivano-Frankivsk', NULL,
      '{"phone":"+380342501234","www":"www.example.org/restaurant"}',
      '{"x":48.9224,"y":24.7127,"spatialReference":{"wkid":4326}}'),
  (22, 3, 2, 0, 'Rynok Square 7, Ivano-Frankivsk', NULL,
      '{"phone":"+380342505678","email":"coffee@example.org"}',
      '{"x":48.9231,"y":24.7106,"spatialReference":{"wkid":4326}}'),
  (23, 3, 2, 0, 'Shevchenka St 3, Ivano-Frankivsk', NULL,
      '{}',
      '{"x":48.9196,"y":24.7094,"spatialReference":{"wkid":4326}}'),
  (24, 3, 3, 0, 'Halytska St 4A, Ivano-Frankivsk', NULL,
      '{"phone":"+380342750000","email":"museum@example.org","www":"www.example.org/museum"}',
      '{"x":48.9242,"y":24.7089,"spatialReference":{"wkid":4326}}');

INSERT INTO object_languages (object_id, language_id, name, description) VALUES
  (21, 1, 'Restaurant Ratusha', 'Ukrainian cuisine near the Town Hall.'),
  (21, 2, 'Ресторан «Ратуша»', 'Українська кухня біля Ратуші.'),
  (22, 1, 'Square Coffee', 'Coffee and pastries on Rynok Square.'),
  (22, 2, 'Кава на площі', 'Кава та випічка на площі Ринок.'),
  (23, 1, 'Park Café', 'A small café on the way to the park.'),
  (24, 1, 'Local History Museum', 'The regional museum of local history.'),
  (24, 2, 'Краєзнавчий музей', 'Обласний краєзнавчий музей.');

-- Object images (rows deliberately not in display order)
INSERT INTO object_images (object_id, filename, display_order) VALUES
  (1, '{BASE}/res/spot1_2.png', 2),
  (1, '{BASE}/res/spot1_1.png', 1),
  (1, '{BASE}/res/spot1_3.png', 3),
  (2, '{BASE}/res/spot2_1.png', 1),
  (2, '{BASE}/res/spot2_2.png', 2),
  (3, '{BASE}/res/spot3_1.png', 1),
  (4, '{BASE}/res/spot4_1.png', 1),
  (5, '{BASE}/res/spot5_1.png', 1),
  (11, '{BASE}/res/event11_1.png', 1),
  (12, '{BASE}/res/event12_1.png', 1),
  (13, '{BASE}/res/event13_1.png', 1),
  (13, '{BASE}/res/event13_2.png', 2),
  (21, '{BASE}/res/poi21_1.png', 1),
  (22, '{BASE}/res/poi22_1.png', 1),
  (24, '{BASE}/res/poi24_1.png', 1);

-- Audio guide: Town Hall, English only
INSERT INTO object_audios (object_id, language_id, filename) VALUES
  (1, 1, '{BASE}/res/spot1_en.wav');

-- Routes. Route 1: spots 1,2,3,4; route 2: spots 4,5.
INSERT INTO routes (id, line_color, distance, travel_time_hours, travel_time_minutes, geom) VALUES
  (1, '1E88E5', 1850, 0, 45,
      '{"paths":[[[48.9226,24.7111],[48.9221,24.7102],[48.9213,24.7083],[48.9224,24.7091],[48.9237,24.7124],[48.9216,24.7069],[48.9187,24.7056]]],"spatialReference":{"wkid":900913}}'),
  (2, 'C043A047', 2600, 1, 10,
      '{"paths":[[[48.9187,24.7056],[48.9163,24.7041],[48.9132,24.7037],[48.9108,24.7029],[48.9085,24.7023]]],"spatialReference":{"wkid":900913}}');

INSERT INTO route_languages (route_id, language_id, name, description) VALUES
  (1, 1, 'Old Town Walk', 'From the Town Hall through the old town to the Potocki Palace.'),
  (1, 2, 'Прогулянка старим містом', 'Від Ратуші через старе місто до палацу Потоцьких.'),
  (2, 1, 'To the City Lake', 'From the Potocki Palace along green streets to the City Lake.');
  -- route 2 has no Ukrainian text: falls back to English

INSERT INTO route_objects (route_id, object_id, display_order) VALUES
  (1, 3, 3),
  (1, 1, 1),
  (1, 4, 4),
  (1, 2, 2),
  (2, 5, 2),
  (2, 4, 1);

INSERT INTO route_images (route_id, filename, display_order) VALUES
  (1, '{BASE}/res/route1_2.png', 2),
  (1, '{BASE}/res/route1_1.png', 1),
  (2, '{BASE}/res/route2_1.png', 1);

-- General info
INSERT INTO general_texts (id, code) VALUES
  (1, 'general_data'),
  (2, 'operative_data');

INSERT INTO general_text_languages (general_text_id, language_id, content) VALUES
  (1, 1, '{"header":"Welcome to Ivano-Frankivsk","text":"Ivano-Frankivsk was founded in 1662 as the fortress of Stanislaviv. Today it is a lively city at the foot of the Carpathians.","video":"https://www.example.org/video/ivano-frankivsk"}'),
  (1, 2, '{"header":"Ласкаво просимо до Івано-Франківська","text":"Івано-Франківськ засновано 1662 року як фортецю Станиславів. Сьогодні це жваве місто біля підніжжя Карпат.","video":"https://www.example.org/video/ivano-frankivsk"}'),
  (2, 1, '{"important_numbers":[{"title":"Emergency","value":"112"},{"title":"Fire service","value":"101"},{"title":"Police","value":"102"},{"title":"Ambulance","value":"103"},{"title":"Tourist information","value":"+380342502474"}],"notification":"The Town Hall tower is closed for visitors on Mondays."}');
  -- operative_data has no Ukrainian text: falls back to English

INSERT INTO general_text_images (filename) VALUES
  ('{BASE}/res/general_1.png'),
  ('{BASE}/res/general_2.png');
