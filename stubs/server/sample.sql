-- Stand-in: sample data of the report server stand-in (com.inet.adhoc.server.StandInServer), which loads it into an
-- in-memory H2 database at start. It stands in for the report server's real datasources.

CREATE TABLE Customers (
    CustomerID INT PRIMARY KEY,
    Name VARCHAR(40) NOT NULL,
    City VARCHAR(30),
    Country VARCHAR(30),
    Since DATE
);

CREATE TABLE Products (
    ProductID INT PRIMARY KEY,
    Name VARCHAR(40) NOT NULL,
    Category VARCHAR(30),
    Price DECIMAL(10, 2)
);

CREATE TABLE Orders (
    OrderID INT PRIMARY KEY,
    CustomerID INT NOT NULL REFERENCES Customers( CustomerID ),
    OrderDate DATE,
    Shipped BOOLEAN
);

CREATE TABLE OrderItems (
    OrderID INT NOT NULL REFERENCES Orders( OrderID ),
    ProductID INT NOT NULL REFERENCES Products( ProductID ),
    Quantity INT,
    PRIMARY KEY( OrderID, ProductID )
);

INSERT INTO Customers VALUES
    ( 1, 'Alfred Meyer', 'Berlin', 'Germany', DATE '2015-03-01' ),
    ( 2, 'Berta Olsen', 'Oslo', 'Norway', DATE '2017-06-15' ),
    ( 3, 'Carlos Ruiz', 'Madrid', 'Spain', DATE '2016-11-20' ),
    ( 4, 'Dana Scott', 'London', 'United Kingdom', DATE '2019-01-07' ),
    ( 5, 'Emil Novak', 'Berlin', 'Germany', DATE '2020-09-30' );

INSERT INTO Products VALUES
    ( 1, 'Green Tea', 'Beverages', 4.50 ),
    ( 2, 'Espresso Beans', 'Beverages', 12.90 ),
    ( 3, 'Dark Chocolate', 'Confections', 2.75 ),
    ( 4, 'Honey', 'Condiments', 6.20 ),
    ( 5, 'Olive Oil', 'Condiments', 9.80 );

INSERT INTO Orders VALUES
    ( 101, 1, DATE '2023-01-12', TRUE ),
    ( 102, 2, DATE '2023-02-03', TRUE ),
    ( 103, 1, DATE '2023-02-20', TRUE ),
    ( 104, 3, DATE '2023-03-05', FALSE ),
    ( 105, 4, DATE '2023-03-18', TRUE ),
    ( 106, 5, DATE '2023-04-02', FALSE );

INSERT INTO OrderItems VALUES
    ( 101, 1, 10 ),
    ( 101, 3, 4 ),
    ( 102, 2, 2 ),
    ( 103, 4, 3 ),
    ( 103, 5, 1 ),
    ( 104, 1, 6 ),
    ( 105, 3, 12 ),
    ( 106, 2, 1 ),
    ( 106, 5, 2 );

CREATE VIEW CustomerOrders AS
    SELECT c.Name AS Customer, c.City, o.OrderID, o.OrderDate, p.Name AS Product, p.Category, i.Quantity,
        i.Quantity * p.Price AS Amount
    FROM Customers c
    JOIN Orders o ON o.CustomerID = c.CustomerID
    JOIN OrderItems i ON i.OrderID = o.OrderID
    JOIN Products p ON p.ProductID = i.ProductID;

COMMENT ON TABLE CustomerOrders IS 'Order items with their customer and product';
