insert into item (id, name) values (1, 'apple'), (2, 'banana'), (3, 'cherry');
