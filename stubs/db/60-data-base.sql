-- Stand-in for the vendor's PostgreSQL server: seed rows of the shared tables (10-tenant-base.sql). Append only; each part names its issue.
-- Areas of the seed sites.
INSERT INTO demo.area (site_code, area_code, name) VALUES ('D01', 'KIT', 'Kitchen'), ('D01', 'BAR', 'Bar'), ('D01', 'STO', 'Store Room'), ('D02', 'CAF', 'Cafe Counter'), ('D03', 'KSK', 'Kiosk');
INSERT INTO harbour.area (site_code, area_code, name) VALUES ('H01', 'FRY', 'Fryer Station'), ('H01', 'PRE', 'Prep Room'), ('H02', 'OVN', 'Oven Room');
-- Product categories and products (deliveries, allergens).
INSERT INTO demo.category (category_id, name) VALUES (1, 'Dairy'), (2, 'Meat'), (3, 'Vegetables'), (4, 'Bakery');
INSERT INTO demo.product (product_id, category_id, name, lower_limit, upper_limit) VALUES
  (101, 1, 'Whole milk', 0, 5), (102, 1, 'Cheddar', 0, 5), (103, 1, 'Butter', 0, 5),
  (201, 2, 'Chicken breast', 0, 5), (202, 2, 'Beef mince', 0, 5), (301, 3, 'Lettuce', 0, 8), (302, 3, 'Tomatoes', 0, 8), (401, 4, 'Bread rolls', NULL, NULL);
INSERT INTO harbour.category (category_id, name) VALUES (1, 'Fish'), (2, 'Bakery');
INSERT INTO harbour.product (product_id, category_id, name, lower_limit, upper_limit) VALUES (11, 1, 'Cod fillet', 0, 3), (12, 1, 'Prawns', 0, 3), (21, 2, 'Sourdough', NULL, NULL);
-- Cooking & chilling: categories and products that the seed hand probes take.
INSERT INTO demo.category (category_id, name) VALUES (1201, 'Hot Food'), (1202, 'Cold Food'), (1203, 'Refrigeration Checks');
INSERT INTO demo.product (product_id, category_id, name, lower_limit, upper_limit) VALUES (1201, 1201, 'Roast Chicken', 75, 100), (1202, 1201, 'Beef Stew', 75, 100), (1203, 1202, 'Rice Salad', 0, 5), (1204, 1203, 'Walk-in Fridge', 0, 5);
