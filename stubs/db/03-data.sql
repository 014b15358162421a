-- Stand-in for the vendor's PostgreSQL server: seed sites, users, permissions, roles and their logins.
\set logo 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=='
INSERT INTO demo.site VALUES ('D01', 'Demo Central Kitchen', 'Europe/London', :'logo'), ('D02', 'Demo Riverside Cafe', 'Europe/London', :'logo'), ('D03', 'Demo Airport Kiosk', 'Europe/Dublin', :'logo');
INSERT INTO demo.users VALUES
  (1, 'admin', 'Administrator', true, 9999, NULL, true, '2024-01-15 09:00:00+00'),
  (2, 'anna', 'Anna Berg', false, 1234, '305419896', true, '2024-01-15 09:05:00+00'),
  (3, 'ben', 'Ben Carter', false, 2345, '2882400018', true, '2024-01-15 09:10:00+00'),
  (4, 'carla', 'Carla Diaz', true, 3456, '16909060', true, '2024-01-15 09:15:00+00'),
  (5, 'dave', 'Dave Evans', false, 4567, '4023233417', false, '2024-01-15 09:20:00+00');
INSERT INTO demo.site_permission VALUES (1, 'D01', 'V'), (1, 'D02', 'V'), (1, 'D03', 'V'), (2, 'D01', 'V'), (2, 'D02', 'V'), (3, 'D01', 'V'), (3, 'D02', 'R'), (4, 'D01', 'V'), (4, 'D02', 'V'), (4, 'D03', 'V'), (5, 'D02', 'V');
INSERT INTO demo.user_role VALUES (2, 'D01', 'task_verifier'), (2, 'D01', 'activity_signer'), (2, 'D02', 'alarm_acker'), (4, 'D01', 'site_admin'), (4, 'D02', 'site_admin'), (4, 'D03', 'site_admin'), (4, 'D01', 'alarm_actioner'), (4, 'D01', 'alarm_acker');
INSERT INTO harbour.site VALUES ('H01', 'Harbour Fish Bar', 'Australia/Sydney', :'logo'), ('H02', 'Harbour Bakery', 'Australia/Sydney', :'logo');
INSERT INTO harbour.users VALUES
  (101, 'admin', 'Sys / Administrator', true, 9999, NULL, true, '2024-02-01 08:00:00+00'),
  (102, 'ella', 'Ella Fox', false, 5678, '123456789', true, '2024-02-01 08:05:00+00'),
  (103, 'finn', 'Finn Green', false, 6789, '987654321', true, '2024-02-01 08:10:00+00'),
  (104, 'gina', 'Gina Hall', true, 7890, '555000111', true, '2024-02-01 08:15:00+00');
INSERT INTO harbour.site_permission VALUES (101, 'H01', 'V'), (101, 'H02', 'V'), (102, 'H01', 'V'), (102, 'H02', 'V'), (103, 'H02', 'V'), (104, 'H01', 'V'), (104, 'H02', 'R');
INSERT INTO harbour.user_role VALUES (102, 'H01', 'task_verifier'), (102, 'H01', 'site_admin'), (103, 'H02', 'activity_signer'), (104, 'H01', 'alarm_actioner');
CREATE ROLE "demo.admin" LOGIN PASSWORD 'admin1234' IN ROLE demo_users;
CREATE ROLE "demo.anna" LOGIN PASSWORD 'anna1234' IN ROLE demo_users;
CREATE ROLE "demo.ben" LOGIN PASSWORD 'ben1234' IN ROLE demo_users;
CREATE ROLE "demo.carla" LOGIN PASSWORD 'carla1234' IN ROLE demo_users;
CREATE ROLE "demo.dave" LOGIN PASSWORD 'dave1234' IN ROLE demo_users;
CREATE ROLE "harbour.admin" LOGIN PASSWORD 'admin1234' IN ROLE harbour_users;
CREATE ROLE "harbour.ella" LOGIN PASSWORD 'ella1234' IN ROLE harbour_users;
CREATE ROLE "harbour.finn" LOGIN PASSWORD 'finn1234' IN ROLE harbour_users;
CREATE ROLE "harbour.gina" LOGIN PASSWORD 'gina1234' IN ROLE harbour_users;
