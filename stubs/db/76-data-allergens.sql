-- Stand-in for the vendor's PostgreSQL server (allergens and occurrences): seed allergens, product allergens, incident types, severities, containment actions and incidents.
INSERT INTO ref.allergen VALUES ('Celery'), ('Gluten'), ('Crustacea'), ('Eggs'), ('Fish'), ('Lupin'), ('Milk'), ('Molluscs'), ('Mustard'), ('Nuts'), ('Peanuts'), ('Sesame'), ('Soy'), ('Sulphur');
INSERT INTO demo.product_allergen (product_id, allergen) VALUES (101, 'Milk'), (102, 'Milk'), (103, 'Milk'), (401, 'Gluten'), (401, 'Sesame'), (401, 'Eggs');
INSERT INTO harbour.product_allergen (product_id, allergen) VALUES (11, 'Fish'), (12, 'Crustacea'), (21, 'Gluten');
INSERT INTO demo.incident_type VALUES ('FB', 'Foreign body'), ('PC', 'Pest control'), ('TE', 'Temperature'), ('CO', 'Customer complaint');
INSERT INTO harbour.incident_type VALUES ('FB', 'Foreign body'), ('TE', 'Temperature');
INSERT INTO demo.severity VALUES ('Low'), ('Medium'), ('High');
INSERT INTO harbour.severity VALUES ('Low'), ('High');
INSERT INTO demo.containment_action (containment_action, name) VALUES ('DISC', 'Discard product'), ('QUAR', 'Quarantine product'), ('CLEAN', 'Deep clean area');
INSERT INTO harbour.containment_action (containment_action, name) VALUES ('DISC', 'Discard product'), ('QUAR', 'Quarantine product');
INSERT INTO demo.incident (site_code, area_code, incident_type_code, incident_dtm, severity, summary, created_by) VALUES ('D01', 'KIT', 'FB', '2026-12-01 09:30:00+00', 'Medium', 'Glass in salad bar', 'demo.anna');
INSERT INTO demo.incident (site_code, area_code, incident_type_code, incident_dtm, severity, summary, closed_by, closed_dtm, created_by) VALUES ('D01', 'STO', 'PC', '2026-11-20 14:00:00+00', 'High', 'Mouse droppings in store', 'demo.carla', '2026-11-22 10:00:00+00', 'demo.carla');
INSERT INTO demo.incident_comment (site_code, area_code, incident_type_code, incident_dtm, comment_no, comment, user_name) VALUES ('D01', 'KIT', 'FB', '2026-12-01 09:30:00+00', 1, 'Salad bar emptied and cleaned', 'demo.anna'), ('D01', 'STO', 'PC', '2026-11-20 14:00:00+00', 1, 'Pest control called', 'demo.carla');
INSERT INTO demo.incident_containment_action (site_code, area_code, incident_type_code, incident_dtm, containment_action) VALUES ('D01', 'KIT', 'FB', '2026-12-01 09:30:00+00', 'DISC'), ('D01', 'STO', 'PC', '2026-11-20 14:00:00+00', 'CLEAN');
