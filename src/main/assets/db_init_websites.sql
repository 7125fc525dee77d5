Wikipedia;;https://www.wikipedia.org
BBC News;;https://www.bbc.com/news
Hacker News;;https://news.ycombinator.com
