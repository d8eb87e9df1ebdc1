-- The left (source) shop. Run by H2 on every new connection (INIT=RUNSCRIPT), so it is idempotent.
CREATE SCHEMA IF NOT EXISTS SHOP;
CREATE TABLE IF NOT EXISTS SHOP.PRODUCTS (ID INT PRIMARY KEY, NAME VARCHAR(100), PRICE DECIMAL(10, 2), ADDED DATE);
MERGE INTO SHOP.PRODUCTS KEY (ID) VALUES
    (1, 'Tea', 3.50, DATE '2026-01-10'),
    (2, 'Coffee', 7.25, DATE '2026-01-11'),
    (3, 'Cocoa', 4.00, DATE '2026-02-01'),
    (4, 'Milk, whole', 1.10, DATE '2026-02-02');
