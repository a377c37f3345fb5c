-- Data of the stand-in server (SystemDomain.java): the places and monitoring tasks of the remote
-- database that the app downloads, built anew into a SQLite file for each download.
CREATE TABLE object(oid INTEGER PRIMARY KEY, object_id INTEGER, name TEXT, address TEXT, lat REAL, lng REAL, org_id INTEGER, database INTEGER);
INSERT INTO object VALUES(1, 501, 'Сквер у театра', 'Театральная пл., 2', 55.7596, 37.6186, 1, 10);
INSERT INTO object VALUES(2, 502, 'Парк Победы', 'ул. Победы, 14', 55.7640, 37.6240, 1, 10);
INSERT INTO object VALUES(3, 701, 'Двор на Тверской', 'Тверская ул., 8', 55.7610, 37.6090, 2, 20);
INSERT INTO object VALUES(4, 702, 'Площадь Революции', 'пл. Революции, 1', 55.7570, 37.6210, 2, 20);
CREATE TABLE task(oid INTEGER PRIMARY KEY, task_id INTEGER, name TEXT, description TEXT, date_start INTEGER, date_end INTEGER, org_id INTEGER, database INTEGER, lft INTEGER, rgt INTEGER, lvl INTEGER, root INTEGER);
INSERT INTO task VALUES(1, 11, 'Уборка скверов', 'Фото после уборки', 1767225600000, 1798761600000, 1, 10, 1, 2, 0, 0);
INSERT INTO task VALUES(2, 21, 'Благоустройство', 'Дворы и площади', 1767225600000, 1798761600000, 2, 20, 1, 6, 0, 2);
INSERT INTO task VALUES(3, 22, 'Освещение', 'Фонари', 1767225600000, 1798761600000, 2, 20, 2, 3, 1, 2);
INSERT INTO task VALUES(4, 23, 'Урны', 'Наличие урн', 1767225600000, 1798761600000, 2, 20, 4, 5, 1, 2);
