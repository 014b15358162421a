-- Stand-in for the vendor's PostgreSQL server (management): seed area tags and one diary sign-off.
INSERT INTO demo.area_tag (site_code, area_code, area_tag_code, name, description, rfid) VALUES
  ('D01', 'KIT', 'K1', 'Kitchen door', 'Kitchen door', 3735928559), ('D01', 'KIT', 'K2', 'Walk-in fridge', 'Walk-in fridge', 305441741), ('D01', 'BAR', 'B1', 'Bar fridge', 'Bar fridge', 287454020);
INSERT INTO harbour.area_tag (site_code, area_code, area_tag_code, name, description, rfid) VALUES ('H01', 'FRY', 'F1', 'Fryer 1', 'Fryer 1', 1122334455);
INSERT INTO demo.activity_sign_off (site_code, sign_off_dtm, comment, user_id) VALUES ('D01', '2024-01-16 17:00:00+00', 'All checks done', 2);
